/*
 * Packs up to 16384 quads into one dynamic mesh whose material and shader come from the billboard
 * type. The constructor prefills an index pattern for every slot. addParticle writes four vertices
 * per quad into a CPU-side array and marks it dirty, and clear resets the count. updateBuffer
 * uploads only the used prefix, so it must run after changes and before the renderer draws the
 * mesh.
 */
package fenrador.renderer.billboard

import fenrador.math.axis_aligned.Box2d
import fenrador.math.vector.Vector2d
import fenrador.math.vector.Vector3d
import fenrador.renderer.misc.MeshRender
import fenrador.renderer.util.MaterialBuilder

import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute

class BillboardBuffer(val type: BillboardType, val name: String) {
    private val MAX_PARTICLE_AMOUNT = 1024 * 16
    private val INDICES_PER_PARTICLE = 6
    private val VERTICES_PER_PARTICLE = 4
    private val FLOAT_SIZE = 4

    val material: Material

    private val attributes: VertexAttributes
    private val floatsPerVertex: Int
    private val indices: ShortArray
    private val vertices: FloatArray

    private var usedParticleAmount = 0
    private var dirty = false

    val shader: BillboardShader
    val mesh: Mesh
    val renderer: MeshRender


    init {
        val materialBuilder = MaterialBuilder()
        type.diffuseTexture?.also {
            materialBuilder.setTexture(it, TextureAttribute.Diffuse)
        }
        type.normalTexture?.also {
            materialBuilder.setTexture(it, TextureAttribute.Normal)
        }
        type.shadowCastTexture?.also {
            materialBuilder.setTexture(it, BillboardShadowCastTextureAttribute.ID)
        }
        type.blending?.also {
            materialBuilder.add(it)
        }
        material = materialBuilder.build()

        attributes = VertexAttributes(
            VertexAttribute(VertexAttributes.Usage.Position, 3, "a_center"),
            VertexAttribute(VertexAttributes.Usage.Generic, 3, "a_offset"),
            VertexAttribute(VertexAttributes.Usage.TextureCoordinates, 2, "a_tex"),
            VertexAttribute(VertexAttributes.Usage.Generic, 1, "a_some"),
        )


        // Attributes of 3, 3, 2 and 1 floats give 9 floats per vertex, at slots 0-2, 3-5, 6-7 and
        // 8.
        floatsPerVertex = attributes.vertexSize / FLOAT_SIZE
        indices = ShortArray(MAX_PARTICLE_AMOUNT * INDICES_PER_PARTICLE)
        // 16384 * 4 * 9 = 589824 floats, sized for a full buffer so it never has to grow.
        vertices = FloatArray(MAX_PARTICLE_AMOUNT * VERTICES_PER_PARTICLE * floatsPerVertex)

        shader = BillboardShader(type)
        mesh = Mesh(false, vertices.size, indices.size, attributes)
        renderer = MeshRender(mesh, name, material = material, shader = shader)


        buildVertices()
        buildIndices()
    }

    private fun buildVertices() {
        for (particleNum in 0 until MAX_PARTICLE_AMOUNT) {
            for (dx in 0 until 2) {
                for (dy in 0 until 2) {
                    // Corner k = dx + dy * 2, so vertices 0 to 3 are (0,0), (1,0), (0,1), (1,1);
                    // addParticle writes slots 5 and 6 again for every particle it stores.
                    val offset = (particleNum * VERTICES_PER_PARTICLE + dx + dy * 2) * floatsPerVertex
                    vertices[offset + 5] = dx.toFloat()
                    vertices[offset + 6] = dy.toFloat()
                }
            }
        }
    }

    fun updateBuffer() {
        // Skips the upload when nothing changed; 10 particles upload 10 * 4 * 9 = 360 floats and
        // 60 indices.
        if (!dirty) return
        dirty = false
        mesh.setVertices(vertices, 0, usedParticleAmount * VERTICES_PER_PARTICLE * floatsPerVertex)
        mesh.setIndices(indices, 0, usedParticleAmount * INDICES_PER_PARTICLE)
    }

    fun clear() {
        // Old data stays in the arrays; the next updateBuffer uploads empty ranges and later adds
        // overwrite from slot 0.
        dirty = true
        usedParticleAmount = 0
    }

    fun isFull(): Boolean {
        return usedParticleAmount >= MAX_PARTICLE_AMOUNT
    }


    fun addParticle(position: Vector3d, uvArea: Box2d, size: Vector2d, screenOffset: Vector3d) {
        if (isFull()) throw Error("Can't add particle. Buffer limit reached. Use \"isFull()\" for check it")

        dirty = true

        val particleNum = usedParticleAmount++

        for (dx in 0 until 2) {
            val u = if (dx == 0) {
                uvArea.min.x
            } else {
                uvArea.max.x
            }
            for (dy in 0 until 2) {
                // V is 1 - y, flipping the area vertically: y from 0.25 to 0.5 gives v 0.75 at dy
                // 0 and 0.5 at dy 1.
                val v = 1.0 - if (dy == 0) {
                    uvArea.min.y
                } else {
                    uvArea.max.y
                }
                val offset = (particleNum * VERTICES_PER_PARTICLE + dx + dy * 2) * floatsPerVertex
                vertices[offset + 0] = position.x.toFloat()
                vertices[offset + 1] = position.y.toFloat()
                vertices[offset + 2] = position.z.toFloat()
                // Corners are centered on the particle, shifted by screenOffset and scaled by
                // size: with size.x 2 and screenOffset.x 0, dx 0 gives -1 and dx 1 gives 1;
                // screenOffset.x 0.5 gives 0 and 2.
                vertices[offset + 3] = (dx - 0.5f + screenOffset.x.toFloat()) * size.x.toFloat()
                vertices[offset + 4] = (dy - 0.5f + screenOffset.y.toFloat()) * size.y.toFloat()
                vertices[offset + 5] = screenOffset.z.toFloat()
                vertices[offset + 6] = u.toFloat()
                vertices[offset + 7] = v.toFloat()
            }
        }
    }

    private fun buildIndices() {
        for (p in 0 until MAX_PARTICLE_AMOUNT) {
            // Triangles 0,1,2 and 2,1,3 cover the quad. The last slot's top index, 16383 * 4 + 3 =
            // 65535, becomes -1 as a Short, but its 16 bits read as 65535 as an unsigned short
            // index.
            indices[p * INDICES_PER_PARTICLE + 0] = (p * VERTICES_PER_PARTICLE + 0).toShort()
            indices[p * INDICES_PER_PARTICLE + 1] = (p * VERTICES_PER_PARTICLE + 1).toShort()
            indices[p * INDICES_PER_PARTICLE + 2] = (p * VERTICES_PER_PARTICLE + 2).toShort()

            indices[p * INDICES_PER_PARTICLE + 3] = (p * VERTICES_PER_PARTICLE + 2).toShort()
            indices[p * INDICES_PER_PARTICLE + 4] = (p * VERTICES_PER_PARTICLE + 1).toShort()
            indices[p * INDICES_PER_PARTICLE + 5] = (p * VERTICES_PER_PARTICLE + 3).toShort()
        }
    }
}
