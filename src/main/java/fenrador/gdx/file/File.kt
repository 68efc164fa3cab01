/*
 * Resolves a file reference's path through libGDX's classpath file lookup.
 */
package fenrador.gdx.file

import fenrador.file.FileReference
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle

fun FileReference.toGdxFile(): FileHandle = Gdx.files.classpath(path)
