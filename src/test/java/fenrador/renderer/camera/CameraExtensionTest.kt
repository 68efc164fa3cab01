/*
 * Tests the orbital camera controller from SceneEnvironment.orbitalCamera. It checks the starting
 * placement, drag and scroll events fed straight into the current Gdx input processor, the
 * distance limits from the transform settings, and that dispose stops input from reaching the
 * camera. A render follows each input so that the change reaches the camera before it is read. A
 * second test covers the orthographic setup.
 */
package fenrador.renderer.camera

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.renderer.RenderManager
import fenrador.renderer.SceneEnvironment
import fenrador.scene.camera.orbital.OrbitalCameraTransformSettings
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.math.Vector3
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import kotlin.math.sin
import kotlin.math.sqrt

@ExtendWith(GlExtension::class)
class CameraExtensionTest {
	/**
	 * cos and sin of 45°, about 0.7071, so at distance 10 each of two axes is about 7.07.
	 */
	private val half = sqrt(0.5f)

	/**
	 * Compares each component within epsilon.
	 */
	private fun assertVector(expected: Vector3, actual: Vector3, epsilon: Float = 1e-3f) = assertTrue(expected.epsilonEquals(actual, epsilon), "expected $expected, got $actual")

	/**
	 * Press, a single drag event carrying the whole offset, then release, all from (50, 50).
	 */
	private fun drag(dx: Int, dy: Int) = Gdx.input.inputProcessor.run {
		touchDown(50, 50, 0, Input.Buttons.LEFT)
		touchDragged(50 + dx, 50 + dy, 0)
		touchUp(50 + dx, 50 + dy, 0, Input.Buttons.LEFT)
	}

	@Test
	fun startsTenAwayAt45DegreesThenDragTurnsAndScrollMovesWithinRange() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		// Distances are held between 2 and 20, as the scroll assertions below show.
		val controller = SceneEnvironment.orbitalCamera(manager, transformSettings = OrbitalCameraTransformSettings(2.0, 20.0))
		val camera = manager.camera
		watcher.render()
		assertVector(Vector3(10 * half, 0f, 10 * half), camera.position)
		assertVector(Vector3(-half, 0f, -half), camera.direction)
		assertVector(Vector3(-half, 0f, half), camera.up)
		assertEquals(Gl.SIZE.toFloat(), camera.viewportWidth)
		assertEquals(0.04f, camera.near, 1e-6f)
		assertEquals(40f, camera.far, 1e-6f)

		// 157 pixels at 0.01 radians each turn it a quarter round the vertical axis.
		drag(-157, 0)
		watcher.render()
		// 157 * 0.01 = 1.57 rad falls about 0.0008 short of π/2, hence the looser 0.01 tolerance.
		assertVector(Vector3(0f, 10 * half, 10 * half), camera.position, 0.01f)
		assertVector(Vector3(0f, -half, -half), camera.direction, 0.01f)
		// Dragging down lifts it, but never quite overhead.
		drag(0, 1000)
		watcher.render()
		// Elevation is capped at π/2 - 0.01, so z / 10 = sin(1.5608) ≈ 0.99995 rather than 1.
		assertEquals(sin(Math.PI / 2 - 0.01).toFloat(), camera.position.z / 10f, 1e-4f)

		Gdx.input.inputProcessor.scrolled(0f, 1f)
		watcher.render()
		// One scroll step adds one unit: 10 becomes 11.
		assertEquals(11f, camera.position.len(), 1e-3f)
		repeat(20) { Gdx.input.inputProcessor.scrolled(0f, 1f) }
		watcher.render()
		// Twenty more steps would reach 31, but the distance is clamped at 20.
		assertEquals(20f, camera.position.len(), 1e-3f)
		repeat(40) { Gdx.input.inputProcessor.scrolled(0f, -1f) }
		watcher.render()
		// Forty steps back would reach -20, but the distance is clamped at 2.
		assertEquals(2f, camera.position.len(), 1e-3f)

		// Once disposed, its inputs no longer move the camera.
		controller.dispose()
		// The drag and scroll go to the input processor after dispose; the asserts show neither
		// distance nor elevation changes.
		drag(100, 100)
		Gdx.input.inputProcessor.scrolled(0f, 1f)
		watcher.render()
		assertEquals(2f, camera.position.len(), 1e-3f)
		assertEquals(sin(Math.PI / 2 - 0.01).toFloat(), camera.position.z / 2f, 1e-4f)
		watcher.dispose()
	}

	@Test
	fun anOrthographicCameraGetsAZoomAndANearPlaneBehindIt() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		// The camera is swapped before orbitalCamera is called, so the controller configures the
		// orthographic one.
		manager.camera = OrthographicCamera()
		val controller = SceneEnvironment.orbitalCamera(manager)
		watcher.render()
		val camera = manager.camera as OrthographicCamera
		assertEquals(0.01f, camera.zoom, 1e-6f)
		// A near plane of -1000 keeps geometry behind the camera position in the frame.
		assertEquals(-1000f, camera.near)
		assertEquals(1000f, camera.far)
		assertVector(Vector3(10 * half, 0f, 10 * half), camera.position)
		controller.dispose()
		watcher.dispose()
	}
}
