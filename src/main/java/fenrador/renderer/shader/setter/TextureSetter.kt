/*
 * Binds the texture that a per-source lambda describes through the render context's texture
 * binder, then sets the sampler uniform to the unit index the binder returns.
 */
package fenrador.renderer.shader.setter

import fenrador.renderer.shader.AbstractSetter

import com.badlogic.gdx.graphics.g3d.utils.RenderContext
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor
import com.badlogic.gdx.graphics.glutils.ShaderProgram

class TextureSetter<Source>(program: ShaderProgram, name: String, val provider: (Source) -> TextureDescriptor<*>?) : AbstractSetter<Source>(program, name) {
    override fun set(renderContext: RenderContext, source: Source) {
        if (locationId==-1) return

        val textureDescriptor = provider(source) ?: return
        val textureId = renderContext.textureBinder.bind(textureDescriptor)
        // A -1 from the binder skips the write, so the sampler keeps its previous value.
        if (textureId==-1) return
        program.setUniformi(locationId, textureId)
    }
}
