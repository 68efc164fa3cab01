/*
 * Something that releases its resources when dispose is called.
 */
package fenrador.misc

interface Disposable {
	fun dispose()
}
