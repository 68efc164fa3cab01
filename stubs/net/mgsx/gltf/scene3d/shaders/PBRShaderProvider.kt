// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.shaders

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.Shader
import com.badlogic.gdx.graphics.g3d.shaders.DefaultShader
import com.badlogic.gdx.graphics.g3d.shaders.DepthShader
import com.badlogic.gdx.graphics.g3d.utils.DefaultShaderProvider
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider

/**
 * libGDX's DefaultShader (no PBR shading: PBR attributes are ignored). libGDX's GLSL 1.x sources are
 * adapted for a desktop OpenGL 3.x core context here, per shader, without touching the global
 * ShaderProgram.prependVertexCode / prependFragmentCode (the Lwjgl3 backend does not set them).
 */
class PBRShaderProvider(config: DefaultShader.Config) : DefaultShaderProvider(config) {
	override fun createShader(renderable: Renderable): Shader = DefaultShader(
		renderable, config,
		versionLine() + DefaultShader.createPrefix(renderable, config),
		vertexHead() + (config.vertexShader ?: DefaultShader.getDefaultVertexShader()),
		fragmentHead() + (config.fragmentShader ?: DefaultShader.getDefaultFragmentShader()),
	)

	/** libGDX's DepthShader, adapted like the colour shaders. */
	class Depth(config: DepthShader.Config) : DepthShaderProvider(config) {
		override fun createShader(renderable: Renderable): Shader = DepthShader(
			renderable, config,
			versionLine() + DepthShader.createPrefix(renderable, config),
			vertexHead() + (config.vertexShader ?: DepthShader.getDefaultVertexShader()),
			fragmentHead() + (config.fragmentShader ?: DepthShader.getDefaultFragmentShader()),
		)
	}

	companion object {
		@JvmStatic
		fun createDefaultConfig() = DefaultShader.Config()

		@JvmStatic
		fun createDefault(config: DefaultShader.Config) = PBRShaderProvider(config)

		@JvmStatic
		fun createDefaultDepthConfig() = DepthShader.Config()

		@JvmStatic
		fun createDefaultDepth(config: DepthShader.Config) = Depth(config)

		private fun versionLine() = when {
			!PBRCommon.isDesktopCoreProfile() -> ""
			Gdx.graphics.glVersion.isVersionEqualToOrHigher(3, 3) -> "#version 330\n"
			else -> "#version 150\n"
		}

		private fun vertexHead() = if (PBRCommon.isDesktopCoreProfile()) "#define attribute in\n#define varying out\n" else ""

		private fun fragmentHead() = if (PBRCommon.isDesktopCoreProfile()) {
			"#define varying in\n#define texture2D texture\n#define textureCube texture\n" +
				"out vec4 fragColor;\n#define gl_FragColor fragColor\n"
		} else {
			""
		}
	}
}
