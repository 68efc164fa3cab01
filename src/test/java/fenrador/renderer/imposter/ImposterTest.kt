/*
 * Tests imposters: ImposterFactory bakes views of a three-cube scene into frames of a texture
 * array. ImposterRenderer draws particles that show the frame facing the camera, across more than
 * one buffer. Its shadow program also draws in a shadow light's depth pass. Each test runs inside
 * withManager, which returns the block's value and disposes the watcher afterward.
 */
package fenrador.renderer.imposter

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.math.vector.Vector2d
import fenrador.math.vector.Vector2i
import fenrador.math.vector.Vector3d
import fenrador.renderer.RenderManager
import fenrador.renderer.bake.assertColor
import fenrador.renderer.bake.cube
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith
import net.mgsx.gltf.scene3d.lights.DirectionalShadowLight

@ExtendWith(GlExtension::class)
class ImposterTest {
	/**
	 * Clear colour, seen where no particle covers the pixel.
	 */
	private val background = Color(0f, 0.4f, 0.8f, 1f)

	/** Red cube at the origin, green on top of it, yellow on its +Y side. */
	private fun scene(): List<RenderableProvider> = listOf(cube(Color.RED), cube(Color.GREEN, z = 1f), cube(Color.YELLOW, y = 1f))

	/**
	 * Bakes 64 x 64 frames around (0, 0, 0.5): horizontal angles 0..1.5π with horizontal steps,
	 * vertical 0..0.5 with vertical steps; debug takes the third boolean slot.
	 */
	private fun settings(horizontal: Int, vertical: Int, debug: Boolean = false) = ImposterSettings(
		Vector2i(64, 64), Vector3d(0.0, 0.0, 0.5), 4.0,
		ImposterSettings.RangeInfo(0.0, Math.PI * 1.5, horizontal), ImposterSettings.RangeInfo(0.0, 0.5, vertical), true, false, debug, null
	)

	/**
	 * Puts the camera at cube-middle height, z up, facing the scene centre (0, 0, 0.5).
	 */
	private fun RenderManager.look(x: Float, y: Float) {
		camera.position.set(x, y, 0.5f)
		camera.up.set(0f, 0f, 1f)
		camera.lookAt(0f, 0f, 0.5f)
		camera.update()
	}

	private fun <T> withManager(block: (WindowWatcher, RenderManager) -> T) = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		watcher.resize(Gl.SIZE, Gl.SIZE)
		block(watcher, manager).also { watcher.dispose() }
	}

	@Test
	fun theFactoryBakesHorizontalTimesVerticalFrames() {
		withManager { _, manager ->
			assertEquals(6, ImposterFactory(manager, scene(), settings(3, 2)).build().textureArray.depth)
			// 3 x 2 = 6 frames, matching the texture array depth of 6 checked above.
			val pixmaps = ImposterFactory(manager, scene(), settings(3, 2, debug = true)).buildPixmap()
			assertEquals(6, pixmaps.size)
			// In debug mode, pixel (1, 1) of every frame is blue.
			pixmaps.forEach { assertColor(Color.BLUE, Color(it.getPixel(1, 1))) }
		}
		// A step count of 0 is rejected with an Error.
		assertThrows<Error> { ImposterSettings.RangeInfo(0.0, 1.0, 0) }
	}

	@Test
	fun particlesShowTheFrameFacingTheCameraUprightSpillPastOneBufferAndAreFreedOnDispose() = withManager { watcher, manager ->
		val model = ImposterFactory(manager, scene(), settings(4, 1)).build()
		// Sums managed meshes and shader programs, so comparing before and after shows that
		// dispose frees all the renderer created.
		val gpu = { Mesh.getManagedStatus() + ShaderProgram.getManagedStatus() }
		val before = gpu()
		val renderer = ImposterRenderer()
		// A 4 x 4 particle at the scene centre.
		renderer.addParticle(model, Vector3d(0.0, 0.0, 0.5), Vector2d(4.0, 4.0))
		manager.add(renderer)
		// Pixels: top (green cube), middle (red), right and left of the middle; 16 pixels a unit.
		fun seen() = listOf(Gl.pixel(64, 72), Gl.pixel(64, 56), Gl.pixel(80, 56), Gl.pixel(48, 56))
		// At 16 pixels a unit, the probes sit 0.5 unit up and one unit left and right of the
		// middle. From +x the +y yellow cube is on the right; from -x it flips to the left; from
		// +y it hides the red cube.
		val expected = mapOf(
			6f to 0f to listOf(Color.GREEN, Color.RED, Color.YELLOW, background),
			-6f to 0f to listOf(Color.GREEN, Color.RED, background, Color.YELLOW),
			0f to 6f to listOf(Color.GREEN, Color.YELLOW, background, background),
		)
		expected.forEach { (position, colors) ->
			manager.look(position.first, position.second)
			watcher.render()
			colors.zip(seen()).forEach { (color, pixel) -> assertColor(color, pixel) }
		}

		renderer.clear()
		watcher.render()
		assertColor(background, Gl.pixel(64, 56))

		// The first buffer is filled out of sight; only the particle past it is in view.
		repeat(16384) { renderer.addParticle(model, Vector3d(0.0, 0.0, -100.0), Vector2d(4.0, 4.0)) }
		// 16384 particles at z = -100 fill the first buffer out of view; this one spills into the
		// second and is the only one seen.
		renderer.addParticle(model, Vector3d(0.0, 0.0, 0.5), Vector2d(4.0, 4.0))
		watcher.render()
		assertColor(Color.GREEN, Gl.pixel(64, 72))

		// Disposing frees both buffers' meshes and programs and the shader's programs.
		manager.remove(renderer)
		// Removed from the manager first, so disposing it leaves the counts back at before.
		renderer.dispose()
		assertEquals(before, gpu())
	}

	@Test
	fun theShadowProgramDrawsInTheShadowLightsPass() = withManager { watcher, manager ->
		val renderer = ImposterRenderer()
		renderer.addParticle(ImposterFactory(manager, scene(), settings(4, 1)).build(), Vector3d(0.0, 0.0, 0.5), Vector2d(4.0, 4.0))
		manager.add(renderer)
		// gdx-gltf order: map size 64 x 64, view 8 x 8 units, near 0.1, far 20.
		val light = DirectionalShadowLight(64, 64, 8f, 8f, 0.1f, 20f).setCenter(com.badlogic.gdx.math.Vector3(0f, 0f, 0.5f))
		light.direction.set(-1f, 0f, 0f)
		manager.environment.shadowMap = light

		// begin binds the shadow frame buffer, so both pixels are read from the depth pass before
		// end.
		light.begin()
		manager.renderDepth(light.camera)
		// Depth packed as RGBA: the quad lies midway between the light's near and far planes.
		val depth = Gl.pixel(32, 28)
		val far = Gl.pixel(2, 2)
		light.end()
		// Depth is packed as RGBA, so a red channel of 0.5 puts the quad midway between near and
		// far.
		assertEquals(0.5f, depth.r, 0.02f)
		// Where nothing was drawn, the packed depth stays at the far value, white.
		assertColor(Color.WHITE, far)

		manager.look(6f, 0f)
		watcher.render()
		// With the shadow map set, the normal pass still shows the red cube from +x.
		assertColor(Color.RED, Gl.pixel(64, 56))
		light.dispose()
	}
}
