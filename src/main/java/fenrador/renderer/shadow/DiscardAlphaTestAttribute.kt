/*
 * Material attribute that carries an alpha-test switch and a cutoff threshold (0.5 by default),
 * registered once under its own type id.
 */
package fenrador.renderer.shadow

import com.badlogic.gdx.graphics.g3d.Attribute

class DiscardAlphaTestAttribute(val enabled: Boolean, val threshold: Float = 0.5f) : Attribute(DiscardAlphaTestAttribute.ID) {
    companion object {
        val ID = register("discardAlphaTest")
    }

    /**
     * Ordering uses the type id alone, so the threshold and flag play no part.
     */
    override fun compareTo(other: Attribute): Int {
        return (other.type - type).toInt()
    }

    override fun copy(): Attribute {
        return DiscardAlphaTestAttribute(enabled, threshold);
    }
}
