/*
 * Batches billboards into buffers grouped by render state, so billboards whose materials share
 * settings are drawn together. addBillboard reads the material's debug flag, blending, alpha test
 * and textures into a BillboardType, then appends the particle to the newest non-full buffer for
 * that type's key. getRenderables updates each buffer before collecting renderables from it. clear
 * empties every buffer but keeps them in the map for reuse.
 */
package fenrador.renderer.billboard

import fenrador.math.vector.Vector3d
import fenrador.renderer.core.DebugModeAttribute
import fenrador.renderer.shadow.DiscardAlphaTestAttribute
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Pool

/**
 * 	Optimized spatial particle system (for use in large aggregates)
 */
class BillboardRenderer(val name: String = "") : RenderableProvider {
    /**
     * Each key's list grows as buffers fill; entries are never removed, only cleared.
     */
    private val buffers = mutableMapOf<BillboardTypeKey, MutableList<BillboardBuffer>>()

    fun clear() {
        this.buffers.values.forEach({
            it.forEach {
                it.clear()
            }
        })
    }

    fun addBillboard(item: Billboard, position: Vector3d, screenOffset: Vector3d) {
        val debugMode = item.material.get(DebugModeAttribute.ID) as? DebugModeAttribute
        val alphaTestAttribute = item.material.get(DiscardAlphaTestAttribute.ID) as? DiscardAlphaTestAttribute
        // alpha test threshold is only used while the attribute is enabled
        val alphaTest = if (alphaTestAttribute != null && alphaTestAttribute.enabled) alphaTestAttribute.threshold else null

        // Two billboards share buffers only if every one of these fields gives the same key.
        val type = BillboardType(
            debugMode?.enabled ?: false,
            item.material.get(BlendingAttribute.Type) as? BlendingAttribute,
            alphaTest,
            (item.material.get(TextureAttribute.Diffuse) as? TextureAttribute)?.textureDescription?.texture,
            (item.material.get(TextureAttribute.Normal) as? TextureAttribute)?.textureDescription?.texture,
            (item.material.get(BillboardShadowCastTextureAttribute.ID) as? TextureAttribute)?.textureDescription?.texture
        )

        val particles = buffers.getOrPut(type.key) { mutableListOf() }
        // Only the last buffer in the list is checked, so particles always go to the most recently
        // created buffer.
        var buffer = particles.lastOrNull()
        if (buffer == null || buffer.isFull()) {
            buffer = BillboardBuffer(type, name)
            particles.add(buffer)
        }

        buffer.addParticle(position, item.uvArea, item.size, screenOffset)
    }

    /**
     * Each buffer is updated before its renderer contributes renderables.
     */
    override fun getRenderables(renderables: Array<Renderable>, pool: Pool<Renderable>) {
        this.buffers.values.forEach({
            it.forEach {
                it.updateBuffer()
                it.renderer.getRenderables(renderables, pool)
            }
        })

    }
}
