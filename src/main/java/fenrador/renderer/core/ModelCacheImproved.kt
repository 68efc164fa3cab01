/*
 * ModelCache whose getRenderables reads the parent's private renderables list through reflection.
 * It hands over only entries whose mesh has vertices, skipping empty meshes, and passes them as
 * they are without taking any from the pool.
 */
package fenrador.renderer.core

import com.badlogic.gdx.graphics.g3d.ModelCache
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Pool

class ModelCacheImproved(val name: String = "") : ModelCache() {
    val field = ModelCache::class.java.getDeclaredField("renderables").also {
        it.isAccessible = true
    }

    override fun getRenderables(renderables: Array<Renderable>, pool: Pool<Renderable>) {
        val selfRenderables = field.get(this) as Array<Renderable>
        selfRenderables.forEach {
            if (it.meshPart.mesh.numVertices != 0) {
                renderables.add(it)
            }
        }
    }
}
