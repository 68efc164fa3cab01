package fenrador.signals

import fenrador.misc.Disposable
import fenrador.signals.api.CustomFuture
import fenrador.signals.concrete.Slot

/**
 * Subscribes and hands the subscription to the holder's components, so disposing the holder
 * unsubscribes.
 */
fun <Listener> CustomFuture<Listener, Slot>.then(components: MutableCollection<Disposable>, listener: Listener): Slot {
	return then(listener).also { components.add(it) }
}
