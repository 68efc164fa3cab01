/*
 * Boolean feature switches for a shader variant; data-class equals and hashCode make keys with
 * identical flags interchangeable, for example as map keys.
 */
package fenrador.renderer.simple

data class SimpleShaderKey(
    val debugShadow: Boolean,
    val shadowCreationPhase: Boolean,

    val hasVertexNormal: Boolean,
    val hasVertexColor: Boolean,

    val hasShadowTexture: Boolean,
    val hasDiffuseTexture: Boolean,
    val hasNormalTexture: Boolean,
    val hasDiffuseColor: Boolean,

    val receiveShadow: Boolean,
    val pcf: Boolean,

    val hdr: Boolean,
    val gamma: Boolean,

    val blend: Boolean,
)
