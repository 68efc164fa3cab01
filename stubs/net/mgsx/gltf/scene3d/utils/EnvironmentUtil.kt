// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.utils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.assets.loaders.FileHandleResolver
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.CubemapData
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.GL30
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.utils.GdxRuntimeException

object EnvironmentUtil {
	/** libGDX's face order: +X, -X, +Y, -Y, +Z, -Z. */
	@JvmField
	val FACE_NAMES_FULL = arrayOf("right", "left", "top", "bottom", "front", "back")

	/** Loads the files baseName + face + extension. */
	@JvmStatic
	fun createCubemap(resolver: FileHandleResolver, baseName: String, extension: String, faceNames: Array<String>): Cubemap {
		val files = faceNames.map { resolver.resolve(baseName + it + extension) }
		return Cubemap(files[0], files[1], files[2], files[3], files[4], files[5])
	}

	/** Loads mip levels 0 until [lods] of each face from baseName + face + midName + level + extension. */
	@JvmStatic
	fun createCubemap(resolver: FileHandleResolver, baseName: String, midName: String, extension: String, lods: Int, faceNames: Array<String>): Cubemap {
		val files = faceNames.map { face -> (0 until lods).map { resolver.resolve(baseName + face + midName + it + extension) } }
		val cubemap = Cubemap(MipmapCubemapData(files))
		if (lods > 1) {
			cubemap.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear)
		}
		return cubemap
	}

	/** Reads the images on prepare and frees them once uploaded, so a context loss reloads the files. */
	private class MipmapCubemapData(private val files: List<List<FileHandle>>) : CubemapData {
		private var faces: List<List<Pixmap>>? = null
		private var faceWidth = 0
		private var faceHeight = 0

		override fun isPrepared() = faces != null

		override fun prepare() {
			val loaded = files.map { levels -> levels.map { Pixmap(it) } }
			faceWidth = loaded[0][0].width
			faceHeight = loaded[0][0].height
			faces = loaded
		}

		override fun consumeCubemapData() {
			val loaded = faces ?: throw GdxRuntimeException("Cubemap data is not prepared")
			Gdx.gl.glPixelStorei(GL20.GL_UNPACK_ALIGNMENT, 1)
			loaded.forEachIndexed { side, levels ->
				levels.forEachIndexed { level, pixmap ->
					Gdx.gl.glTexImage2D(
						GL20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + side, level, pixmap.glInternalFormat,
						pixmap.width, pixmap.height, 0, pixmap.glFormat, pixmap.glType, pixmap.pixels,
					)
					pixmap.dispose()
				}
			}
			// Levels below the last one loaded are not expected.
			if (Gdx.gl30 != null) {
				Gdx.gl.glTexParameteri(GL20.GL_TEXTURE_CUBE_MAP, GL30.GL_TEXTURE_MAX_LEVEL, loaded[0].size - 1)
			}
			faces = null
		}

		override fun getWidth() = faceWidth

		override fun getHeight() = faceHeight

		override fun isManaged() = true
	}
}
