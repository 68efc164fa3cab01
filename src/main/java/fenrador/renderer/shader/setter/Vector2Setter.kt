/*
 * Writes a Vector2 from a per-source lambda as two floats, x then y; skipped when locationId is -1
 * or the lambda returns null.
 */
package fenrador.renderer.shader.setter

import fenrador.renderer.shader.AbstractSetter

import com.badlogic.gdx.graphics.g3d.utils.RenderContext
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Vector2

class Vector2Setter<Source>(program: ShaderProgram, name: String, val provider: (Source) -> Vector2?) : AbstractSetter<Source>(program, name) {
    override fun set(renderContext: RenderContext, source: Source) {
        if (locationId==-1) return
        val vector = provider(source) ?: return
        // Components are passed one by one, so the vector is only read here, not held.
        program.setUniformf(locationId, vector.x, vector.y)
    }
}
