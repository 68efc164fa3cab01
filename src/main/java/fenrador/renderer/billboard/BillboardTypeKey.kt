/*
 * Data-class equality compares billboard settings by value and texture handle; null marks absent
 * blending or texture.
 */
package fenrador.renderer.billboard

data class BillboardTypeKey(
        val debugMode: Boolean,
        val blending: Boolean?,
        val opacity: Float?,
        val discardAlphaTest: Float?,
        val diffuseTextureHandle: Int?,
        val normalTextureHandle: Int?,
        val shadowCastTextureHandle: Int?,
)
