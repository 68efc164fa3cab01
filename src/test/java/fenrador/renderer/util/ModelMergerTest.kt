/*
 * Loads a small glTF scene of parts and checks ModelMerger. mergeModel replaces the nodes with
 * generated ones whose meshes hold transformed vertices and normals, and it takes each part of a
 * shared mesh once, even from nested nodes. union copies nodes into another model under an added
 * offset and scale. removeEmptyItems, materialToRoot and colorize then tidy and recolour the
 * loaded asset.
 */
package fenrador.renderer.util

import fenrador.Gl
import fenrador.GlExtension
import fenrador.renderer.loader.gltf.GLTFLoaderExt
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.model.Node
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class ModelMergerTest {
	/**
	 * Loads the file anew on each call, so each test works on its own model.
	 */
	private fun raw() = GLTFLoaderExt.load("gltf/parts.gltf", false, false, false)

	@Test
	fun mergeBakesTransformsIntoVerticesAndNormalsAndFlipsMirroredTriangles() = Gl.run {
		val model = ModelMerger.mergeModel(raw().scene.model)
		// A and B share material, type and layout; C, D and E each differ in one of them.
		assertEquals(listOf("Empty", "generated1", "generated2", "generated3", "generated4"), model.nodes.map { it.id })
		val mesh = model.getNode("generated1").parts[0].meshPart.mesh
		val vertices = FloatArray(36).also { mesh.getVertices(it) }
		// Each vertex here takes six floats with the position first, so 36 floats hold the six
		// vertices of A's and B's triangles.
		val positions = (0 until 6).flatMap { listOf(vertices[it * 6], vertices[it * 6 + 1], vertices[it * 6 + 2]) }
		// B is mirrored in X; its triangle comes back as (0,0,0), (0,1,0), (-1,0,0), facing +Z like A's.
		assertEquals(listOf(0f, 1f, 0f, 1f, 1f, 0f, 0f, 2f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, -1f, 0f, 0f), positions)
		assertArrayEquals(shortArrayOf(0, 1, 2, 3, 4, 5), ShortArray(6).also { mesh.getIndices(it) })

		val turned = FloatArray(18).also { model.getNode("generated2").parts[0].meshPart.mesh.getVertices(it) }
		// These are three six-float vertices: 12..14 is the last vertex's position and 15..17 its
		// normal, so both carry the node's transform.
		assertTrue(Vector3(turned[15], turned[16], turned[17]).epsilonEquals(0f, -1f, 0f, 1e-5f))
		assertTrue(Vector3(turned[12], turned[13], turned[14]).epsilonEquals(0f, 0f, 1f, 1e-5f))
	}

	@Test
	fun mergeTakesEachPartOfASharedMeshOnceOutOfNestedNodes() = Gl.run {
		val builder = ModelBuilder().apply { begin() }
		BoxShapeBuilder.build(builder.part("box", GL20.GL_TRIANGLES, Usage.Position.toLong(), Material("Box")), 1f, 1f, 1f)
		BoxShapeBuilder.build(builder.part("bar", GL20.GL_TRIANGLES, Usage.Position.toLong(), Material("Bar")), 4f, 1f, 1f)
		val model = builder.end()
		// The builder put both parts, which share one mesh, in a single node; this line moves that
		// node under a new root.
		model.nodes.add(Node().apply { addChild(model.nodes.removeIndex(0)) })
		ModelMerger.mergeModel(model)
		assertTrue(model.nodes[0].getChild(0).parts.isEmpty)
		// A box is 12 triangles, or 36 indices, so the generated part covers one box's range and
		// not the 72 indices of the whole shared mesh.
		assertEquals(36, model.nodes[1].parts[0].meshPart.size)
	}

	@Test
	fun unionColorizeRemoveEmptyAndMaterialToRoot() = Gl.run {
		val asset = raw()
		val model = asset.scene.model
		val base = Model()
		ModelMerger.union(base, model, Vector3(1f, 0f, 0f), Quaternion(), Vector3(3f, 3f, 3f))
		assertEquals(listOf("A", "B", "C", "D", "E"), base.nodes.map { it.id })
		assertEquals(Vector3(1f, 1f, 0f), base.nodes[0].translation)
		// B's mirrored scale (-1, 1, 1) times the union scale of 3 keeps its sign.
		assertEquals(Vector3(-3f, 3f, 3f), base.nodes[1].scale)
		assertEquals(Vector3(1f, 1f, 0f), base.nodes[0].globalTransform.getTranslation(Vector3()))

		asset.scene.cameras.put(model.nodes[0], null)
		ModelMerger.removeEmptyItems(asset)
		assertEquals(5, model.nodes.size)
		// The camera entry keyed by the first node holds a null camera and is removed, while all
		// five nodes stay.
		assertEquals(0, asset.scene.cameras.size)

		model.nodes[0].addChild(model.nodes.removeIndex(2))
		ModelMerger.materialToRoot(asset)
		// The third node, now nested under the first, still gives its material, and the five parts
		// yield just these two.
		assertEquals(listOf("Red", "CarPaint"), model.materials.map { it.id })
		ModelMerger.colorize(model, Color.GREEN)
		assertEquals(Color.GREEN, (model.materials[1].get(ColorAttribute.Diffuse) as ColorAttribute).color)
		assertFalse(model.materials[0].has(ColorAttribute.Diffuse))
	}
}
