/*
 * Libgdx attribute carrying an on/off color-correction flag under the HDR or GAMMA type.
 */
package fenrador.renderer.simple

import com.badlogic.gdx.graphics.g3d.Attribute

data class ColorCorrectionAttribute(val type: Long, val enabled: Boolean) : Attribute(type) {
    override fun compareTo(other: Attribute) = (other.type - type).toInt()
    override fun copy(): Attribute = ColorCorrectionAttribute(type, enabled)

    companion object {
        // Separate registered type ids let HDR and GAMMA coexist on one material.
        val HDR = register("hdrColorCorrection")
        val GAMMA = Attribute.register("gammaColorCorrection")
    }
}
