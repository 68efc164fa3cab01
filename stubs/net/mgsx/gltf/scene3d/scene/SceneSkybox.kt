// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.scene

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.graphics.g3d.Shader
import com.badlogic.gdx.graphics.g3d.utils.RenderContext
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.Pool

/**
 * Draws [cubemap] behind the scene: one full-screen quad at the far plane (depth test LEQUAL, no
 * depth writes), each pixel sampling the cubemap along its view ray with the camera's rotation only.
 * The renderable carries its own shader, so any ModelBatch draws it with that shader. The matrices
 * come from the camera the batch draws with.
 */
class SceneSkybox(val cubemap: Cubemap) : RenderableProvider, Disposable {
	private val mesh = Mesh(true, 4, 6, VertexAttributes(VertexAttribute(VertexAttributes.Usage.Position, 2, "a_position"))).also {
		it.setVertices(floatArrayOf(-1f, -1f, 1f, -1f, 1f, 1f, -1f, 1f))
		it.setIndices(shortArrayOf(0, 1, 2, 2, 3, 0))
	}
	private val material = Material("skybox")
	private val shader = SkyboxShader()

	/** Nothing to advance: the ray directions are taken from the drawing camera in the shader's begin. */
	fun update(camera: Camera, delta: Float) {}

	override fun getRenderables(renderables: Array<Renderable>, pool: Pool<Renderable>) {
		val renderable = pool.obtain()
		renderable.meshPart.set("skybox", mesh, 0, 6, GL20.GL_TRIANGLES)
		renderable.material = material
		renderable.worldTransform.idt()
		renderable.shader = shader
		renderables.add(renderable)
	}

	override fun dispose() {
		shader.dispose()
		mesh.dispose()
	}

	private inner class SkyboxShader : Shader {
		private val program = ShaderProgram(VERTEX, FRAGMENT).also {
			if (!it.isCompiled) throw GdxRuntimeException("Skybox shader: " + it.log)
		}
		private val view = Matrix4()
		private val inverseProjectionView = Matrix4()

		override fun init() {}

		override fun compareTo(other: Shader?) = 0

		override fun canRender(instance: Renderable) = instance.meshPart.mesh === mesh

		override fun begin(camera: Camera, context: RenderContext) {
			view.set(camera.view).setTranslation(0f, 0f, 0f)
			inverseProjectionView.set(camera.projection).mul(view).inv()
			program.bind()
			context.setDepthTest(GL20.GL_LEQUAL)
			context.setDepthMask(false)
			context.setCullFace(0)
			context.setBlending(false, GL20.GL_ONE, GL20.GL_ZERO)
			program.setUniformMatrix("u_inverseProjectionView", inverseProjectionView)
			program.setUniformi("u_cubemap", context.textureBinder.bind(cubemap))
		}

		override fun render(renderable: Renderable) {
			renderable.meshPart.render(program)
		}

		override fun end() {}

		override fun dispose() {
			program.dispose()
		}
	}

	private companion object {
		// The ray runs from the near-plane point to the far-plane point under the pixel, so it is
		// right for perspective and orthographic cameras alike.
		const val VERTEX = """#version 330
in vec2 a_position;
uniform mat4 u_inverseProjectionView;
out vec3 v_direction;
void main() {
	vec4 nearPoint = u_inverseProjectionView * vec4(a_position, -1.0, 1.0);
	vec4 farPoint = u_inverseProjectionView * vec4(a_position, 1.0, 1.0);
	v_direction = farPoint.xyz / farPoint.w - nearPoint.xyz / nearPoint.w;
	gl_Position = vec4(a_position, 1.0, 1.0);
}
"""
		const val FRAGMENT = """#version 330
uniform samplerCube u_cubemap;
in vec3 v_direction;
out vec4 fragColor;
void main() {
	fragColor = vec4(texture(u_cubemap, normalize(v_direction)).rgb, 1.0);
}
"""
	}
}
