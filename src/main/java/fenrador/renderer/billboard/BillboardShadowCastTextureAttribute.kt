/*
 * Stores a billboard texture under its own registered attribute type, so the depth pass can cast
 * shadows from a texture other than the diffuse one; BillboardShader prefers it and falls back to
 * the diffuse texture.
 */
package fenrador.renderer.billboard

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute

/**
 * If you want a shadow cast texture, create a TextureAttribute with BillboardShadowCastTextureAttribute.ID
 */
class BillboardShadowCastTextureAttribute(val texture: Texture) : TextureAttribute(ID, texture) {
	companion object {
		val ID = register("BillboardShadowCast")

		init {
			// Adding the ID to TextureAttribute's mask lets the base constructor accept this type.
			Mask = Mask or ID
		}

		fun create(texture: Texture): BillboardShadowCastTextureAttribute {
			return BillboardShadowCastTextureAttribute(texture)
		}
	}

	override fun compareTo(other: Attribute): Int {
		return (other.type - type).toInt()
	}

	override fun copy(): Attribute {
		return BillboardShadowCastTextureAttribute(texture)
	}
}
