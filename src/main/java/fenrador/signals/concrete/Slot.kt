package fenrador.signals.concrete

import fenrador.misc.Disposable

/**
 * A subscription: disposing it unsubscribes its listener.
 */
class Slot(private val unsubscribe: () -> Unit) : Disposable {
	override fun dispose() {
		unsubscribe()
	}
}
