/*
 * Batches imposter particles per ImposterModel into fixed-size vertex buffers and exposes them as
 * renderables. addParticle routes a particle to its model's layer, filling buffers in order and
 * appending a new buffer once every existing one is full. Changes only mark buffers dirty, and
 * getRenderables flushes the dirty buffers before collecting each buffer's MeshRender output.
 * clear keeps the buffers and resets their counts so they get refilled.
 */
package fenrador.renderer.imposter

import fenrador.math.vector.Vector2d
import fenrador.math.vector.Vector3d
import fenrador.misc.Disposable
import fenrador.renderer.misc.MeshRender
import fenrador.renderer.util.MaterialBuilder
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Pool

class ImposterRenderer(val name: String = "") : RenderableProvider, Disposable {

    /**
     * Capacity of one vertex buffer: a model given 20000 particles ends up with two buffers
     * holding 16384 and 3616.
     */
    private val maxParticlesInBuffer = 16384
    private val shader = ImposterShader()
    /**
     * Keyed by ImposterModel equality, so models with the same texture array and settings share
     * one layer and one material.
     */
    private val layers = mutableMapOf<ImposterModel, ModelLayer>()

    class ModelBuffer(val builder: ImposterVertexBuffer, val renderer: MeshRender, var amount: Int, var dirty: Boolean) {
        fun dispose() {
            builder.dispose()
        }
    }

    class ModelLayer(val model: ImposterModel, val material: Material, val buffers: MutableList<ModelBuffer>) {
        fun clear() {
            buffers.forEach {
                it.amount = 0
                it.dirty = true
            }
        }

        fun dispose() {
            buffers.forEach {
                it.dispose()
            }
            buffers.clear()
        }
    }

    /**
     * Set by any buffer change or by clear, so flush can skip the scan when nothing has changed.
     */
    private var dirty = false

    fun clear() {
        layers.values.forEach {
            it.clear()
        }
        dirty = true
    }

    @Deprecated("function calls automatically if needed")
    fun flush() {
        if (!dirty) return

        layers.values.forEach {
            it.buffers.forEach {
                if (it.dirty) {
                    it.builder.flush(it.amount)
                    it.dirty = false
                }
            }
        }
        dirty = false
    }

    private fun getLayer(model: ImposterModel): ModelLayer {
        return layers.getOrPut(model) {
            // The layer's material carries the model as an attribute and is shared by all of the
            // layer's buffers.
            ModelLayer(model, MaterialBuilder().add(model).build(), mutableListOf())
        }
    }

    fun addParticle(model: ImposterModel, position: Vector3d, size: Vector2d) {
        val layer = getLayer(model)
        layer.buffers.forEach {
            if (addParticle(it, position, size)) {
                return
            }
        }

        // Every existing buffer is full, so a new one is created with an identity transform and
        // the layer's material, and it then takes the particle.
        val vertexBuffer = ImposterVertexBuffer(maxParticlesInBuffer)
        val buffer = ModelBuffer(
            vertexBuffer, MeshRender(
                vertexBuffer.mesh, name, Matrix4(), layer.material, shader
            ), 0, false)
        layer.buffers += buffer
        addParticle(buffer, position, size)
    }

    private fun addParticle(buffer:ModelBuffer, position: Vector3d, size: Vector2d): Boolean {
        // Returns false at capacity so the caller moves on to the next buffer.
        if (buffer.amount < maxParticlesInBuffer) {
            buffer.builder.setParticle(buffer.amount, position, size)
            buffer.amount++
            buffer.dirty = true
            dirty = true
            return true
        }
        return false
    }

    /**
     * Frees every layer's buffers and the shader; the imposter models stay with their owner.
     */
    override fun dispose() {
        layers.values.forEach { it.dispose() }
        layers.clear()
        shader.dispose()
    }

    override fun getRenderables(renderables: Array<Renderable>, pool: Pool<Renderable>) {
        // Pushes pending particle writes into the buffers before their meshes are collected for
        // drawing.
        flush()

        layers.values.forEach {
            it.buffers.forEach {
                it.renderer.getRenderables(renderables, pool)
            }
        }
    }
}
