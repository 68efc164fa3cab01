// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.shaders

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.glutils.GLVersion

object PBRCommon {
	private const val GL_TEXTURE_CUBE_MAP_SEAMLESS = 0x884F

	/** Desktop OpenGL 3.2+ only: OpenGL ES 3 samples cubemaps seamlessly anyway. */
	@JvmStatic
	fun enableSeamlessCubemaps() {
		val version = Gdx.graphics.glVersion
		if (version.type == GLVersion.Type.OpenGL && version.isVersionEqualToOrHigher(3, 2)) {
			Gdx.gl.glEnable(GL_TEXTURE_CUBE_MAP_SEAMLESS)
		}
	}
}
