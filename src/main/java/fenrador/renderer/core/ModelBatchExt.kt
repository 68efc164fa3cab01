/*
 * ModelBatch that counts what it queues and can fill in missing environments and shaders. begin
 * resets statistic. Each renderOptionalEnvironment call appends one provider's renderables to the
 * batch's list and defaults only those new entries. It then recomputes statistic over the whole
 * list, so statistic covers everything queued since begin.
 */
package fenrador.renderer.core

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.graphics.g3d.utils.RenderableSorter
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider

class ModelBatchExt(provider: ShaderProvider, sorter: RenderableSorter) : ModelBatch(provider, sorter) {
    var statistic = RenderedAmount(0, 0, 0)
        private set

    override fun begin(camera: Camera) {
        super.begin(camera)
        statistic = RenderedAmount(0, 0, 0)
    }

    /**
     * Renderables without an environment get the given one
     */
    fun renderOptionalEnvironment(renderableProviders: Iterable<RenderableProvider>, environment: Environment) {
        for (renderableProvider in renderableProviders) {
            renderOptionalEnvironment(renderableProvider, environment)
        }
    }

    /**
     * Renderables without an environment get the given one
     */
    fun renderOptionalEnvironment(renderableProvider: RenderableProvider, environment: Environment) {
        // Entries before offset belong to earlier providers, so their environment and shader are
        // left as they were.
        val offset = renderables.size

        renderableProvider.getRenderables(renderables, renderablesPool)

        val size = renderables.size
        for (i in offset..<size) {
            val renderable = renderables.get(i)
            renderable.environment = renderable.environment ?: environment
            renderable.shader = renderable.shader ?: shaderProvider.getShader(renderable)
        }

        // Recounted over every queued renderable, not just the new ones. Each counts its whole
        // mesh's indices, or its vertices if the mesh has no indices; for example, 36 indices over
        // 24 vertices adds 36. Batches is always 1.
        statistic = RenderedAmount(renderables.sumOf { it.meshPart.mesh.let { if (it.numIndices != 0) it.numIndices else it.numVertices } }, renderables.size, 1)
    }
}
