/*
 * Carries the shadow depth texture descriptor in a render environment under a type ID registered
 * once as shadowTexture; ordering compares type alone, ignoring the descriptor.
 */
package fenrador.renderer.shadow

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor

data class ShadowTextureAttribute(val depthTexture: TextureDescriptor<Texture>) : Attribute(ID) {
    override fun copy(): Attribute {
        return ShadowTextureAttribute(depthTexture)
    }

    override fun compareTo(other: Attribute): Int {
        return (other.type - this.type).toInt()
    }

    companion object {
        val ID: Long = register("shadowTexture")
    }
}
