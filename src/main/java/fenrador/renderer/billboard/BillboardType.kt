/*
 * Holds a billboard's render settings and derives a comparable key from them, reducing blending to
 * its blended flag and opacity and each texture to its GL handle.
 */
package fenrador.renderer.billboard

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute

class BillboardType(
        val debugMode: Boolean,
        val blending: BlendingAttribute?,
        val discardAlphaTest: Float?,
        val diffuseTexture: Texture?,
        val normalTexture: Texture?,
        val shadowCastTexture: Texture?,
) {
        /**
         * Equal settings on different Texture objects that share one handle give equal keys.
         */
        val key = BillboardTypeKey(
                debugMode,
                blending?.blended,
                blending?.opacity,
                discardAlphaTest,
                diffuseTexture?.textureObjectHandle,
                normalTexture?.textureObjectHandle,
                shadowCastTexture?.textureObjectHandle,
        )
}
