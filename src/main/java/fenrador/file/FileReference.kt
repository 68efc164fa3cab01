/*
 * Wraps a path string; classpath builds a reference with that path unchanged.
 */
package fenrador.file

data class FileReference(val path: String) {
	companion object {
		fun classpath(path: String) = FileReference(path)
	}
}
