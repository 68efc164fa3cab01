/*
 * Uploads a Matrix4 from a per-source lambda to a uniform, writing nothing when locationId is -1
 * or the lambda gives null.
 */
package fenrador.renderer.shader.setter

import fenrador.renderer.shader.AbstractSetter

import com.badlogic.gdx.graphics.g3d.utils.RenderContext
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Matrix4

class Matrix4Setter<Source>(program: ShaderProgram, name: String, val provider: (Source) -> Matrix4?) : AbstractSetter<Source>(program, name) {
    override fun set(renderContext: RenderContext, source: Source) {
        // Checked first, so a -1 location never calls the provider at all.
        if (locationId==-1) return

        val value = provider(source) ?: return
        program.setUniformMatrix(locationId, value)
    }
}
