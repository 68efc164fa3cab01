/*
 * Wraps text in a terminal colour code and ends it with a reset code.
 */
package fenrador.misc.console

object ConsoleColors {
	private const val RESET = "\u001B[0m"
	private const val WHITE = "\u001B[37m"
	private const val RED = "\u001B[31m"

	fun makeWhite(text: String): String = WHITE + text + RESET

	fun makeRed(text: String): String = RED + text + RESET
}
