/*
 * Shadow attribute whose type is one of the five ids registered in the companion, pairing an
 * enabled flag with a float value that defaults to 1. The copy keeps all three fields.
 */
package fenrador.renderer.shadow

import com.badlogic.gdx.graphics.g3d.Attribute

data class ShadowAttribute(val type: Long, val enabled: Boolean, val value: Float = 1f) : Attribute(type) {
    companion object {
        val DEBUG = register("ShadowAttributeDebug");
        val BIAS = register("ShadowAttributeBias");
        val PCF = register("ShadowAttributePCF");
        val RECEIVER = register("ShadowAttributeReceiver");
        val CASTER = register("ShadowAttributeCaster");
    }

    override fun compareTo(other: Attribute): Int {
        return (other.type - type).toInt()
    }

    override fun copy(): Attribute {
        return ShadowAttribute(type, enabled, value);
    }
}
