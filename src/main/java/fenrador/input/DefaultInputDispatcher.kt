package fenrador.input

import fenrador.math.vector.Vector2i
import fenrador.signals.concrete.Promise
import com.badlogic.gdx.InputAdapter

/**
 * Offers the mouse buttons, drags and scrolls as signals; it never consumes an event, so
 * dispatchers of lower priority still get it.
 */
class DefaultInputDispatcher : InputAdapter() {
	/** The button and the cursor position where it was pressed. */
	val onButtonDown = Promise<Pair<Int, Vector2i>>()
	val onButtonUp = Promise<Pair<Int, Vector2i>>()
	/** The cursor position while a button is held. */
	val onDrag = Promise<Vector2i>()
	/** Scroll amount: negative away from the user. */
	val onScroll = Promise<Double>()

	override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
		onButtonDown.fire(button to Vector2i(screenX, screenY))
		return false
	}

	override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int): Boolean {
		onButtonUp.fire(button to Vector2i(screenX, screenY))
		return false
	}

	override fun touchDragged(screenX: Int, screenY: Int, pointer: Int): Boolean {
		onDrag.fire(Vector2i(screenX, screenY))
		return false
	}

	override fun scrolled(amountX: Float, amountY: Float): Boolean {
		onScroll.fire(amountY.toDouble())
		return false
	}
}
