// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.shaders

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.glutils.GLVersion

object PBRCommon {
	private const val GL_TEXTURE_CUBE_MAP_SEAMLESS = 0x884F

	/** Desktop OpenGL 3.2+ only: OpenGL ES 3 samples cubemaps seamlessly anyway. */
	@JvmStatic
	fun enableSeamlessCubemaps() {
		if (isDesktopCoreProfile()) {
			Gdx.gl.glEnable(GL_TEXTURE_CUBE_MAP_SEAMLESS)
		}
	}

	/** Desktop OpenGL 3.2 or later, where GLSL 1.x sources need adapting. */
	internal fun isDesktopCoreProfile(): Boolean {
		val version = Gdx.graphics.glVersion
		return version.type == GLVersion.Type.OpenGL && version.isVersionEqualToOrHigher(3, 2)
	}
}
