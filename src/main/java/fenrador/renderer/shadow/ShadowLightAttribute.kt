/*
 * Attribute that carries a light's combined projection-view matrix under the shadowLight id.
 */
package fenrador.renderer.shadow

import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.math.Matrix4

data class ShadowLightAttribute(
    val lightProjectionView: Matrix4
) : Attribute(
    ID
) {
    companion object {
        val ID = register("shadowLight");
    }

    override fun compareTo(other: Attribute): Int {
        return (other.type - type).toInt()
    }

    override fun copy(): Attribute {
        // The copy reuses the same Matrix4 instance, so changes to the matrix show in both
        // attributes.
        return ShadowLightAttribute(lightProjectionView = lightProjectionView);
    }
}
