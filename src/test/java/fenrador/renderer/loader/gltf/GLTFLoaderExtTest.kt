/*
 * Tests GLTFLoaderExt on a fixture file. A raw load with three false flags keeps every node, the
 * empty one included, and collects no materials; the default load merges nodes into four generated
 * ones and lists the material ids. Missing or broken files raise an Error naming the path, and the
 * two adapters put every root node under one new scaled root.
 */
package fenrador.renderer.loader.gltf

import fenrador.Gl
import fenrador.GlExtension
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.math.Vector3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class GLTFLoaderExtTest {
	private val path = "gltf/parts.gltf"

	@Test
	fun loadsBothBuffersThenMergesDropsEmptyNodesAndCollectsMaterials() = Gl.run {
		// All three flags off leaves the model as parsed: six nodes, no merged materials.
		val raw = GLTFLoaderExt.load(Gdx.files.internal(path), false, false, false).scene.model
		assertEquals(listOf("A", "B", "C", "D", "E", "Empty"), raw.nodes.map { it.id })
		assertEquals(0, raw.materials.size)
		// D's positions come from the side .bin file.
		val side = FloatArray(9).also { raw.getNode("D").parts[0].meshPart.mesh.getVertices(it) }
		// Every third float of the first nine, read from the mesh loaded out of the side .bin
		// file.
		assertEquals(listOf(3f, 4f, 3f), listOf(side[0], side[3], side[6]))

		// Default flags merge the nodes into generated1..4 and drop Empty.
		val model = GLTFLoaderExt.load(path).scene.model
		assertEquals(listOf("generated1", "generated2", "generated3", "generated4"), model.nodes.map { it.id })
		assertEquals(listOf("Red", "CarPaint"), model.materials.map { it.id })
		assertEquals(4, GLTFLoaderExt.loadModel(path).nodes.size)
	}

	@Test
	fun missingAndBrokenFilesNameThePath() = Gl.run {
		assertTrue(assertThrows<Error> { GLTFLoaderExt.load("gltf/none.gltf") }.message!!.contains("gltf/none.gltf"))
		val broken = assertThrows<Error> { GLTFLoaderExt.load("gltf/broken.gltf") }
		// The exact message names the path, and the cause carries the underlying failure.
		assertEquals("Error in loading gltf/broken.gltf", broken.message)
		assertNotNull(broken.cause)
	}

	@Test
	fun adaptersPutTheRootsUnderOneScaledAndTurnedRoot() = Gl.run {
		val model = GLTFLoaderExt.loadModel(path, false, false)
		val root = GLTFLoaderExt.scaleAdapter(model, 2f)
		assertEquals(listOf(root), model.nodes.toList())
		// All six former roots now hang under the new root.
		assertEquals(6, root.children.count())
		// Scaling by 2 puts A at (0, 2, 0).
		assertEquals(Vector3(0f, 2f, 0f), root.getChild("A", false, true).globalTransform.getTranslation(Vector3()))

		val turned = GLTFLoaderExt.fbxAdapter(GLTFLoaderExt.loadModel(path, false, false), 2f)
		assertEquals(1, turned.nodes.size)
		// The fbx adapter also turns the model: the same node lands on z at (0, 0, 2) instead of
		// y.
		assertTrue(turned.nodes[0].getChild("A", false, true).globalTransform.getTranslation(Vector3()).epsilonEquals(0f, 0f, 2f, 1e-5f))
	}
}
