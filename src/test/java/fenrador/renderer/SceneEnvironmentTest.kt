/*
 * Checks what SceneEnvironment.default and GLTFEnvironment put into a PBR render manager on the
 * shared GL window. The first test covers camera placement, the sky pixels around a red box, and
 * the environment's lighting attributes. The second test covers the cubemaps and lookup texture of
 * the environment.
 */
package fenrador.renderer

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.renderer.core.RenderableGroup
import fenrador.renderer.misc.GLTFEnvironment
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute
import net.mgsx.gltf.scene3d.scene.SceneSkybox
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class SceneEnvironmentTest {
	/**
	 * The expected sky colour, checked with the looser 0.03 tolerance defined below.
	 */
	private val sky = Color(160 / 255f, 180 / 255f, 200 / 255f, 1f)

	private fun assertColor(expected: Color, actual: Color) =
		Gl.assertColor(expected, actual, 0.03f)

	@Test
	fun defaultSetsUpTheOrbitalCameraLightingAndASkyBehindTheScene() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		watcher.resize(Gl.SIZE, Gl.SIZE)
		SceneEnvironment.default(manager)
		manager.add(ModelInstance(ModelBuilder().createBox(2f, 2f, 2f, Material(ColorAttribute.createDiffuse(Color.RED)), Usage.Position.toLong())))
		watcher.render()

		// A range of 10 and an elevation of asin(z / 10) = 45 degrees match
		// OrbitalCameraTransformer's starting offset of range 10 and π/4.
		assertEquals(10f, manager.camera.position.len(), 1e-4f)
		assertEquals(45f, Math.toDegrees(Math.asin(manager.camera.position.z / 10.0)).toFloat(), 1e-3f)
		assertColor(Color.RED, Gl.pixel(Gl.SIZE / 2, Gl.SIZE / 2))
		// Two opposite corners both show the sky, so it fills the whole background behind the box.
		assertColor(sky, Gl.pixel(2, 2))
		assertColor(sky, Gl.pixel(Gl.SIZE - 2, Gl.SIZE - 2))

		val env = manager.environment
		assertEquals(Color.WHITE, (env.get(ColorAttribute.AmbientLight) as ColorAttribute).color)
		assertTrue(env.has(PBRTextureAttribute.BRDFLUTTexture))
		assertTrue(env.has(PBRCubemapAttribute.SpecularEnv) && env.has(PBRCubemapAttribute.DiffuseEnv))
		// The sky sits alone in its group, left out of the depth pass.
		assertTrue(manager.sortedCollection.groups(false).first().single() is SceneSkybox)
		// Besides the sky's group, a RenderableGroup(true, true, 16) is also empty.
		assertEquals(0, manager.sortedCollection.getGroupSize(RenderableGroup(true, true, 16)))
		watcher.dispose()
	}

	/**
	 * Silences deprecation warnings raised by calls in this test.
	 */
	@Suppress("DEPRECATION")
	@Test
	fun gltfEnvironmentLoadsItsCubemapsAndLutFromTheDefaultPaths() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		val gltf = GLTFEnvironment(manager.sceneManager)
		val env = manager.environment
		// The environment map attribute holds the same cubemap that GLTFEnvironment exposes.
		assertEquals(gltf.environmentCubemap, (env.get(CubemapAttribute.EnvironmentMap) as CubemapAttribute).textureDescription.texture)
		// The specular cubemap is 512 wide, while the diffuse cubemap and the BRDF lookup texture
		// are each 1 wide.
		assertEquals(512, (env.get(PBRCubemapAttribute.SpecularEnv) as CubemapAttribute).textureDescription.texture.width)
		assertEquals(1, (env.get(PBRCubemapAttribute.DiffuseEnv) as CubemapAttribute).textureDescription.texture.width)
		assertEquals(1, (env.get(PBRTextureAttribute.BRDFLUTTexture) as TextureAttribute).textureDescription.texture.width)
		// The glTF environment is disposed before the watcher.
		gltf.dispose()
		watcher.dispose()
	}
}
