/*
 * Builds an orbital camera controller whose state callback copies the orbit's position, direction
 * and up vector into whichever camera the supplier returns at that moment. A new input dispatcher
 * is registered with the gdx input manager for the controller's use. A disposable added to the
 * controller's components unregisters that dispatcher. Clip planes are sized from the larger
 * absolute configured range.
 */
package fenrador.renderer.camera

import fenrador.app.window.Cursor
import fenrador.gdx.geometry.set
import fenrador.gdx.input.GdxInputManager
import fenrador.gdx.renderer.camera.update
import fenrador.input.DefaultInputDispatcher
import fenrador.misc.Disposable
import fenrador.misc.max
import fenrador.renderer.RenderManager
import fenrador.scene.camera.orbital.OrbitalCameraController
import fenrador.scene.camera.orbital.OrbitalCameraInputSettings
import fenrador.scene.camera.orbital.OrbitalCameraTransformSettings
import fenrador.signals.api.CustomFuture
import fenrador.signals.concrete.Promise
import fenrador.signals.concrete.Slot
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.PerspectiveCamera
import java.util.function.Supplier
import kotlin.math.abs

/**
 * The supplier reads renderManager.camera on each callback instead of capturing it once, so a
 * camera swapped in later still receives updates.
 */
fun createOrbitalCameraController(renderManager: RenderManager, inputSettings: OrbitalCameraInputSettings, transformSettings: OrbitalCameraTransformSettings): OrbitalCameraController {
	return createOrbitalCameraController(renderManager.onUpdate, renderManager.watcher.onCursor, Supplier { renderManager.camera }, inputSettings, transformSettings)
}

fun createOrbitalCameraController(onFrame: CustomFuture<(Double) -> Unit, Slot>, onCursor: Promise<Cursor>, activeCamera: Supplier<Camera>, inputSettings: OrbitalCameraInputSettings, transformSettings: OrbitalCameraTransformSettings): OrbitalCameraController {

	val cameraInputs = DefaultInputDispatcher()
	GdxInputManager.register(cameraInputs, -1)

	return OrbitalCameraController(onFrame, onCursor, cameraInputs, null, inputSettings, transformSettings) { state ->
		val camera = activeCamera.get()
		// The viewport is refreshed from the window size on every callback, so resizes need no
		// separate handler.
		camera.viewportWidth = Gdx.graphics.width.toFloat()
		camera.viewportHeight = Gdx.graphics.height.toFloat()
		camera.up.set(state.up)
		camera.direction.set(state.direction)
		camera.position.set(state.position)
		if (camera is OrthographicCamera) {
			// Orthographic zoom grows with orbit range: a range of 500 gives a zoom of 0.5.
			camera.zoom = state.offset.range.toFloat() * 0.001f
			val maximumDistance = max(abs(transformSettings.maxRange), abs(transformSettings.minRange)).toFloat()
			// The near plane is negative, so geometry behind the camera position is still drawn;
			// for example, ranges 10..400 give near -800 and far 800.
			camera.near = -maximumDistance * 2f
			camera.far = maximumDistance * 2f
			camera.update(true, true)
		} else if (camera is PerspectiveCamera) {
			val maximumDistance = max(abs(transformSettings.maxRange), abs(transformSettings.minRange)).toFloat()
			// Perspective near must stay positive; with a largest range of 400, near is 0.8 and
			// far is 800.
			camera.near = maximumDistance * 0.002f
			camera.far = maximumDistance * 2f
			camera.update(true)

		}
	}.apply {
		components.add(object : Disposable {
			override fun dispose() {
				GdxInputManager.unregister(cameraInputs)
			}
		})
	}
}
