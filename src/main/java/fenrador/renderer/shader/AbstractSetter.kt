/*
 * Base for one-uniform setters; the non-pedantic lookup gives -1, not an exception, when the
 * uniform is absent.
 */
package fenrador.renderer.shader

import com.badlogic.gdx.graphics.glutils.ShaderProgram

abstract class AbstractSetter<Context>(val program: ShaderProgram, name:String) : ShaderSetter<Context> {
    val locationId = program.fetchUniformLocation(name, false)
}
