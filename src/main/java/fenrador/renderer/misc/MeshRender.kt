/*
 * Wraps a single Mesh as a RenderableProvider, so it can be handed to the renderer with its own
 * transform, material, optional shader and primitive type. Each getRenderables call obtains one
 * pooled Renderable that draws the whole mesh.
 */
package fenrador.renderer.misc

import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.graphics.g3d.Shader
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Pool

/**
 * 	Create three simple triangles code:
 *
 * 	```kotlin
 * 		val builder = MeshBuilder()
 * 		builder.begin(VertexAttributes(VertexAttribute.Position()), GL20.GL_TRIANGLES)
 * 		builder.triangle(
 * 			MeshPartBuilder.VertexInfo().setPos(Vector3().set(1f, 0f, 0f)),
 * 			MeshPartBuilder.VertexInfo().setPos(Vector3().set(0f, 1f, 0f)),
 * 			MeshPartBuilder.VertexInfo().setPos(Vector3().set(1f, 1f, 0f))
 * 		)
 * 		renderManager.add(MeshRender(builder.end()))
 * 	```
 * */
class MeshRender (
	var mesh: Mesh,
	val name: String ="",
	var transform: Matrix4 = Matrix4(),
	var material: Material = Material(),
	var shader: Shader? = null,
	var primitiveType: Int = GL20.GL_TRIANGLES,
) : RenderableProvider {
	override fun getRenderables(renderables: Array<Renderable>, pool: Pool<Renderable>) {
		val isEmpty = mesh.numVertices == 0

		// A mesh with no vertices adds nothing to the list.
		if (isEmpty) {
			return
		}

		val item = pool.obtain().apply {
			material = this@MeshRender.material
			shader = this@MeshRender.shader
			// The transform values are copied into the pooled Renderable's matrix, so later
			// changes to transform take effect on the next call.
			worldTransform.set(transform)
			// Draws from offset 0. The count is numIndices when the mesh is indexed, else
			// numVertices, e.g. 9 for three unindexed triangles.
			meshPart.set("",mesh, 0, if (mesh.numIndices != 0) mesh.numIndices else mesh.numVertices, primitiveType)
		}

		renderables.add(item)
	}
}
