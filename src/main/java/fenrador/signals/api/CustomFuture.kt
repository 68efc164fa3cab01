/*
 * A source that accepts a listener and returns a handle for it.
 */
package fenrador.signals.api

interface CustomFuture<Listener, Handle> {
	fun then(listener: Listener): Handle
}
