/*
 * Writes one float uniform taken from a per-source lambda; a locationId of -1 or a null result
 * leaves the uniform untouched.
 */
package fenrador.renderer.shader.setter

import fenrador.renderer.shader.AbstractSetter

import com.badlogic.gdx.graphics.g3d.utils.RenderContext
import com.badlogic.gdx.graphics.glutils.ShaderProgram

class FloatSetter<Source>(program: ShaderProgram, name: String, val provider: (Source) -> Float?) : AbstractSetter<Source>(program, name) {
    override fun set(renderContext: RenderContext, source: Source) {
        if (locationId==-1) return

        val value = provider(source) ?: return
        program.setUniformf(locationId, value)
    }
}
