/*
 * Packs up to maxParticles quads into one mesh, each with four vertices and six indices. Texture
 * corners and indices are filled once at construction. setParticle writes a quad's position and
 * corner offsets into the CPU array, and flush uploads only the first usedParticles quads. The
 * program built from the imposter shader sources only binds the mesh during the vertex upload.
 */
package fenrador.renderer.imposter

import fenrador.math.vector.Vector2d
import fenrador.math.vector.Vector3d
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.glutils.ShaderProgram

class ImposterVertexBuffer(val maxParticles: Int) {
    private val vertexShader  = Gdx.files.internal("shaders/imposter.vert").readString()
    private val fragmentShader = Gdx.files.internal("shaders/imposter.frag").readString()
    private val defaultShader = ShaderProgram("#version 330\n" + vertexShader, "#version 330\n" + fragmentShader)

    private val attributes = VertexAttributes(
        VertexAttribute(Usage.Position, 3, "a_position"),
        VertexAttribute(Usage.Generic, 2, "a_offset"),
        VertexAttribute(Usage.TextureCoordinates, 2, "a_tex"),
        VertexAttribute(Usage.Generic, 1, "a_some"),
    )

    /**
     * Eight floats per vertex: position at 0 to 2, offset at 3 to 4, texture at 5 to 6 and a_some
     * at 7.
     */
    private val floatsPerVertex = attributes.vertexSize / Float.SIZE_BYTES

    private val indices = ShortArray(maxParticles * 6)
    private val vertices = FloatArray(maxParticles * 4 * floatsPerVertex)

    val mesh = Mesh(false, vertices.size, indices.size, attributes)

    init {
        // 16384 quads times 4 vertices makes 65536 vertices, the count named in the message.
        if (maxParticles > 16384) {
            throw Error("Area must be contains not more than 65536 points")
        }
        buildVertices()
        buildIndices()
    }

    private fun buildVertices() {
        for (particleNum in 0 until maxParticles) {

            for (dx in 0 until 2) {
                for (dy in 0 until 2) {
                    // The corner index is dx + 2 * dy, so vertex 0 is (0,0), 1 is (1,0), 2 is
                    // (0,1) and 3 is (1,1).
                    val offset = (particleNum * 4 + dx + dy * 2) * floatsPerVertex

                    // texture coordinates: corner of the quad
                    vertices[offset + 5] = dx.toFloat()
                    vertices[offset + 6] = dy.toFloat()
                }
            }
        }
    }


    /**
     * Call after the frame's setParticle calls. For example, usedParticles 10 uploads 320 floats
     * and 60 indices.
     */
    fun flush(usedParticles: Int) {
        mesh.bind(defaultShader)
        mesh.setVertices(vertices, 0, usedParticles * 4 * floatsPerVertex)
        mesh.unbind(defaultShader)

        mesh.setIndices(indices, 0, usedParticles * 6)
    }



    fun dispose() {
        defaultShader.dispose()
        mesh.dispose()
    }

    fun setParticle(particleNum: Int, position: Vector3d, size: Vector2d) {
        for (dx in 0 until 2) {
            for (dy in 0 until 2) {
                val offset = (particleNum * 4 + dx + dy * 2) * floatsPerVertex
                vertices[offset + 0] = position.x.toFloat()
                vertices[offset + 1] = position.y.toFloat()
                vertices[offset + 2] = position.z.toFloat()

                // Offsets are centred on the position: a size of 2 by 4 gives x offsets of -1 and
                // 1 and y offsets of -2 and 2.
                vertices[offset + 3] = (dx-0.5f) * (size.x.toFloat())
                vertices[offset + 4] = (dy-0.5f) * (size.y.toFloat())
            }
        }
    }

    private fun buildIndices() {
        for (p in 0 until maxParticles) {
            // Two triangles per quad, (0,1,2) and (2,1,3), sharing the edge between vertices 1 and
            // 2.
            indices[p * 6 + 0] = (p * 4 + 0).toShort()
            indices[p * 6 + 1] = (p * 4 + 1).toShort()
            indices[p * 6 + 2] = (p * 4 + 2).toShort()

            indices[p * 6 + 3] = (p * 4 + 2).toShort()
            indices[p * 6 + 4] = (p * 4 + 1).toShort()
            indices[p * 6 + 5] = (p * 4 + 3).toShort()
        }
    }
}
