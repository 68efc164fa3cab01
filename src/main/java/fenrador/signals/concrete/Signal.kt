package fenrador.signals.concrete

import fenrador.signals.api.CustomFuture

/**
 * Listeners are called in subscription order; a listener may unsubscribe or subscribe while it
 * is called, which takes effect from the next fire.
 */
abstract class Signal<Listener> : CustomFuture<Listener, Slot> {
	private val listeners = mutableListOf<Listener>()

	override fun then(listener: Listener): Slot {
		listeners += listener
		return Slot { listeners.remove(listener) }
	}

	protected fun forEachListener(action: (Listener) -> Unit) {
		listeners.toList().forEach(action)
	}
}

class Promise<T> : Signal<(T) -> Unit>() {
	fun fire(value: T) = forEachListener { it(value) }
}

class EmptyPromise : Signal<() -> Unit>() {
	fun fire() = forEachListener { it() }
}

/**
 * Keeps the last value: a change notifies the listeners, and a new listener gets the stored value
 * at once.
 */
class StorageSignal<T>(initial: T) : Signal<(T) -> Unit>() {
	var value: T = initial
		set(value) {
			if (field == value) return
			field = value
			forEachListener { it(value) }
		}

	override fun then(listener: (T) -> Unit): Slot {
		val slot = super.then(listener)
		listener(value)
		return slot
	}
}
