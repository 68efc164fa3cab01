package fenrador.scene.camera.orbital

import fenrador.app.window.Cursor
import fenrador.input.DefaultInputDispatcher
import fenrador.math.SphericalCoordinated
import fenrador.math.vector.Vector2i
import fenrador.math.vector.Vector3d
import fenrador.misc.DisposableHolder
import fenrador.misc.clamp
import fenrador.signals.api.CustomFuture
import fenrador.signals.concrete.Promise
import fenrador.signals.concrete.Slot
import fenrador.signals.then
import com.badlogic.gdx.Input

/**
 * rotateSpeed is radians per dragged pixel; zoomSpeed is the share of the range one scroll step
 * changes.
 */
data class OrbitalCameraInputSettings(val rotateSpeed: Double = 0.01, val zoomSpeed: Double = 0.1)

data class OrbitalCameraTransformSettings(val minRange: Double = 1.0, val maxRange: Double = 500.0)

data class OrbitalCameraState(val position: Vector3d, val direction: Vector3d, val up: Vector3d, val offset: SphericalCoordinated)

class OrbitalCameraTransformer {
	var changed = true

	/** The camera's place around the centre. */
	var offset = SphericalCoordinated(10.0, Math.PI / 4, 0.0)
		set(value) {
			field = value
			changed = true
		}
}

/**
 * Dragging with the left button turns the offset's angles, scrolling changes its range within
 * minRange..maxRange; on the next frame after a change, onChange gets the new state.
 */
class OrbitalCameraController(
	onFrame: CustomFuture<(Double) -> Unit, Slot>,
	onCursor: Promise<Cursor>,
	inputs: DefaultInputDispatcher,
	center: Vector3d?,
	inputSettings: OrbitalCameraInputSettings,
	transformSettings: OrbitalCameraTransformSettings,
	onChange: (OrbitalCameraState) -> Unit,
) : DisposableHolder() {
	val transformer = OrbitalCameraTransformer()
	private val center = center ?: Vector3d(0.0, 0.0, 0.0)
	private var dragging = false
	private var lastCursor = Vector2i(0)

	init {
		onCursor.then(components) {
			if (!dragging) lastCursor = it.position
		}
		inputs.onButtonDown.then(components) { (button, position) ->
			if (button == Input.Buttons.LEFT) {
				dragging = true
				lastCursor = position
			}
		}
		inputs.onButtonUp.then(components) { (button, _) ->
			if (button == Input.Buttons.LEFT) dragging = false
		}
		inputs.onDrag.then(components) {
			if (!dragging) return@then
			val offset = transformer.offset
			val limit = Math.PI / 2 - 0.01
			transformer.offset = offset.copy(
				horizontalAngle = offset.horizontalAngle - (it.x - lastCursor.x) * inputSettings.rotateSpeed,
				verticalAngle = clamp(offset.verticalAngle + (it.y - lastCursor.y) * inputSettings.rotateSpeed, -limit, limit),
			)
			lastCursor = it
		}
		inputs.onScroll.then(components) {
			val offset = transformer.offset
			val range = offset.range * (1.0 + it * inputSettings.zoomSpeed)
			transformer.offset = offset.copy(range = clamp(range, transformSettings.minRange, transformSettings.maxRange))
		}
		onFrame.then(components) {
			if (transformer.changed) {
				transformer.changed = false
				onChange(calculateState(transformer.offset))
			}
		}
	}

	/**
	 * Z is up: the camera looks from the offset back at the centre, with up tilted to stay
	 * perpendicular to the view.
	 */
	private fun calculateState(offset: SphericalCoordinated): OrbitalCameraState {
		val cartesian = offset.fromSpherical()
		val direction = (-cartesian).normalize()
		val right = direction.cross(Vector3d.Z).normalize()
		return OrbitalCameraState(center + cartesian, direction, right.cross(direction).normalize(), offset)
	}
}
