package fenrador.app.window

import fenrador.math.vector.Vector2i
import fenrador.signals.concrete.EmptyPromise
import fenrador.signals.concrete.Promise
import fenrador.signals.concrete.StorageSignal
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx

data class Cursor(val position: Vector2i)

/**
 * Turns the window's life into signals. Each frame fires onCursor (when the cursor moved), then
 * onUpdate with the delta seconds, onPreRender, onRender and onPostRender.
 */
class WindowWatcher : ApplicationListener {
	val onUpdate = Promise<Double>()
	val onPreRender = EmptyPromise()
	val onRender = EmptyPromise()
	val onPostRender = EmptyPromise()
	val onExit = EmptyPromise()
	val onResize = StorageSignal(Vector2i(0))
	val onCursor = Promise<Cursor>()

	private var lastCursor: Cursor? = null

	override fun create() {
	}

	override fun resize(width: Int, height: Int) {
		onResize.value = Vector2i(width, height)
	}

	override fun render() {
		val cursor = Cursor(Vector2i(Gdx.input.x, Gdx.input.y))
		if (cursor != lastCursor) {
			lastCursor = cursor
			onCursor.fire(cursor)
		}
		onUpdate.fire(Gdx.graphics.deltaTime.toDouble())
		onPreRender.fire()
		onRender.fire()
		onPostRender.fire()
	}

	override fun pause() {
	}

	override fun resume() {
	}

	override fun dispose() {
		onExit.fire()
	}
}
