/*
 * Loads a Texture from a file and applies filtering, wrapping and anisotropic filtering in one
 * call, defaulting to nearest filtering, clamped edges and a level of 1.0.
 */
package fenrador.renderer.util

import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Texture

object TextureBuilder {
	fun build(
		file: FileHandle,
		useMipMap: Boolean,
		minFilter: Texture.TextureFilter = Texture.TextureFilter.Nearest,
		magFilter: Texture.TextureFilter = Texture.TextureFilter.Nearest,
		uWrap: Texture.TextureWrap = Texture.TextureWrap.ClampToEdge,
		vWrap: Texture.TextureWrap = Texture.TextureWrap.ClampToEdge,
		anisotropicFilterLevel: Float = 1.0f,
	): Texture {
		// Mipmaps are generated only when useMipMap is true.
		val texture = Texture(file, useMipMap)
		texture.setFilter(minFilter, magFilter)
		texture.setWrap(uWrap, vWrap)

		texture.setAnisotropicFilter(anisotropicFilterLevel)
		return texture
	}
}
