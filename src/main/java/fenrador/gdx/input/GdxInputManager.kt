/*
 * Each register call installs this object on Gdx.input again. The entry list is replaced rather
 * than changed in place. An event that is being dispatched keeps iterating the list it started
 * with, so listeners that register or unregister during it take effect only for later events.
 */
package fenrador.gdx.input

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputProcessor

/**
 * The one input processor on Gdx.input. Each event goes to the registered dispatchers from the
 * highest priority down, until one of them reports it handled.
 */
object GdxInputManager : InputProcessor {
	private class Entry(val dispatcher: InputProcessor, val priority: Int)

	private var entries = listOf<Entry>()

	fun register(dispatcher: InputProcessor, priority: Int) {
		/**
		 * The sort is stable, so equal priorities keep registration order; e.g. priorities 1, 5, 1
		 * are dispatched as 5, the first 1, then the second 1.
		 */
		entries = (entries + Entry(dispatcher, priority)).sortedByDescending { it.priority }
		Gdx.input.inputProcessor = this
	}

	fun unregister(dispatcher: InputProcessor) {
		// Matches by identity. An unknown dispatcher changes nothing, and one registered twice
		// loses both entries.
		entries = entries.filter { it.dispatcher !== dispatcher }
	}

	/**
	 * With no entries, any returns false and the event is reported unhandled.
	 */
	private fun dispatch(event: (InputProcessor) -> Boolean) = entries.any { event(it.dispatcher) }

	override fun keyDown(keycode: Int) = dispatch { it.keyDown(keycode) }
	override fun keyUp(keycode: Int) = dispatch { it.keyUp(keycode) }
	override fun keyTyped(character: Char) = dispatch { it.keyTyped(character) }
	override fun touchDown(screenX: Int, screenY: Int, pointer: Int, button: Int) = dispatch { it.touchDown(screenX, screenY, pointer, button) }
	override fun touchUp(screenX: Int, screenY: Int, pointer: Int, button: Int) = dispatch { it.touchUp(screenX, screenY, pointer, button) }
	override fun touchCancelled(screenX: Int, screenY: Int, pointer: Int, button: Int) = dispatch { it.touchCancelled(screenX, screenY, pointer, button) }
	override fun touchDragged(screenX: Int, screenY: Int, pointer: Int) = dispatch { it.touchDragged(screenX, screenY, pointer) }
	override fun mouseMoved(screenX: Int, screenY: Int) = dispatch { it.mouseMoved(screenX, screenY) }
	override fun scrolled(amountX: Float, amountY: Float) = dispatch { it.scrolled(amountX, amountY) }
}
