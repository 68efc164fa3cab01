package fenrador.misc

/**
 * Owns the components added to it and disposes them once, on the first dispose().
 */
open class DisposableHolder : Disposable {
	val components = mutableListOf<Disposable>()

	var isDisposed = false
		private set

	override fun dispose() {
		if (isDisposed) return
		isDisposed = true
		components.disposeAll()
	}
}
