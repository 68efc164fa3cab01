/*
 * Renders billboard meshes with one of two programs: a colour pass and a depth pass for shadow
 * maps. Each renderable picks one by whether its attributes carry a DepthRenderPassAttribute. Both
 * programs are compiled at construction from the same defines, which come from the billboard type.
 * Each program gets a ShaderController: its common setters read the combined attributes and its
 * renderable setters read the renderable. The setter lambdas read the camera stored by begin, so
 * calls must run begin, then render for each item, then end, which clears that state.
 */
package fenrador.renderer.billboard

import fenrador.file.FileReference
import fenrador.gdx.geometry.toMatrix4
import fenrador.gdx.geometry.toVector3d
import fenrador.math.matrix.Matrix4d
import fenrador.renderer.core.DepthRenderPassAttribute
import fenrador.renderer.shadow.ShadowLightAttribute
import fenrador.renderer.shader.ShaderBuilder
import fenrador.renderer.shader.ShaderController
import fenrador.renderer.simple.SimpleShaderProvider

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.Shader
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.utils.RenderContext
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Matrix4

class BillboardShader(val type: BillboardType) : Shader {
	/**
	 * Each option set on the type adds one define, so both programs compile the same variant; a
	 * type with debugMode and a diffuse texture gives {DEBUG_MODE, DIFFUSE_TEXTURE}.
	 */
	private val shaderDefines: Set<String>
	private val defaultController: ShaderController
	private val shadowController: ShaderController

	private var currentCamera: Camera? = null
	private var currentContext: RenderContext? = null
	private var currentRenderable: Renderable? = null
	private var currentProgram: ShaderProgram? = null
	private var currentMesh: Mesh? = null

	init {
		shaderDefines = buildSet<String> {
			if (type.debugMode) {
				add("DEBUG_MODE")
			}
			if (type.discardAlphaTest != null) {
				add("DISCARD_ALPHA_TEST")
			}
			if (type.diffuseTexture != null) {
				add("DIFFUSE_TEXTURE")
			}
			if (type.normalTexture != null) {
				add("NORMAL_TEXTURE")
			}
			if (type.shadowCastTexture != null) {
				add("SHADOW_CAST_TEXTURE")
			}
		}

		// The flag passed with each program decides which pass-specific uniforms its controller
		// registers.
		defaultController = createController(ShaderBuilder.build(FileReference.classpath("shaders/billboard"), shaderDefines), false)
		shadowController = createController(ShaderBuilder.build(FileReference.classpath("shaders/billboardDepth"), shaderDefines), true)
	}

	private fun createController(program: ShaderProgram, shadowCreationPhase: Boolean): ShaderController {
		val controller = ShaderController(program)

		controller.commonSetters.apply {
			if (type.discardAlphaTest != null) {
				// The threshold uniform is registered only when the type defines it, matching the
				// DISCARD_ALPHA_TEST define.
				float("u_discard_alpha_test_threshold") { type.discardAlphaTest }
			}
			texture("u_diffuse_texture") { it.get(TextureAttribute::class.java, TextureAttribute.Diffuse)?.textureDescription }
			vector3("u_camera_up") { currentCamera?.up }
			// Right is direction × up, computed on a copy so the camera is not changed; direction
			// (0,0,-1) and up (0,1,0) give (1,0,0).
			vector3("u_camera_right") {
				val camera = currentCamera ?: return@vector3 null
				camera.direction.cpy().crs(camera.up)
			}
			vector3("u_camera_direction") { currentCamera?.direction }
		}

		if (shadowCreationPhase) {
			controller.commonSetters.apply {
				matrix4("u_light_projection_view_matrix") {
					// The light matrix is copied, and an identity matrix is used when the
					// attributes carry no ShadowLightAttribute.
					it.get(ShadowLightAttribute::class.java, ShadowLightAttribute.ID)?.lightProjectionView?.cpy() ?: Matrix4()
				}
				texture("u_billboard_shadow_cast_texture") {
					// falls back to the diffuse texture when no dedicated shadow cast texture is set
					val source = it.get(TextureAttribute::class.java, BillboardShadowCastTextureAttribute.ID)
						?: it.get(TextureAttribute::class.java, TextureAttribute.Diffuse) ?: return@texture null
					source.textureDescription
				}
			}
		} else {
			controller.commonSetters.apply {
				matrix4("u_projection_view_matrix") {
					currentCamera?.combined
				}
				texture("u_normal_texture") {
					it.get(TextureAttribute::class.java, TextureAttribute.Normal)?.textureDescription
				}
				// Builds a camera basis (z = direction, y = up, x = z × y), multiplies the first
				// directional light's direction by that basis's transpose, then negates x and y;
				// with no camera or no lights the setter yields null.
				vector3("u_light_direction_in_camera_space") {
					val camera = currentCamera ?: return@vector3 null
					val lightAttributes = it.get(DirectionalLightsAttribute::class.java, DirectionalLightsAttribute.Type) ?: return@vector3 null

					val z = camera.direction.toVector3d()
					val y = camera.up.toVector3d()
					val x = z.cross(y)

					val cameraTransform = Matrix4d.createByAxis(x, y, z).toMatrix4()
					val light = lightAttributes.lights.first()

					val toLightDirection = light.direction.cpy()
					toLightDirection.traMul(cameraTransform)
					toLightDirection.scl(-1f, -1f, 1f)
					toLightDirection
				}
			}
		}

		controller.renderableSetters.apply {
			matrix4("u_model_matrix") { it.worldTransform }
		}

		return controller
	}

	override fun dispose() {
		defaultController.program.dispose()
		shadowController.program.dispose()
	}

	override fun init() {

	}

	override fun begin(camera: Camera?, context: RenderContext?) {
		if (camera == null || context == null) return
		currentContext = context
		currentCamera = camera
	}

	override fun render(renderable: Renderable) {
		val context = currentContext ?: return
		val attributes = SimpleShaderProvider.getAttributes(renderable)
		// The pass is chosen per renderable, so one begin/end block can mix depth and colour
		// draws.
		val shadowIteration = attributes.get(DepthRenderPassAttribute.ID) != null
		val controller = if (shadowIteration) shadowController else defaultController

		controller.program.bind()

		// Every draw sets back-face culling, LEQUAL depth testing and depth writes, whatever state
		// an earlier shader left.
		context.setCullFace(GL20.GL_BACK)
		context.setDepthTest(GL20.GL_LEQUAL)
		context.setDepthMask(true)

		if (shadowIteration) {
			// The depth pass never blends, while the colour pass follows any BlendingAttribute and
			// otherwise turns blending off.
			context.setBlending(false, 0, 0)
		} else {
			val blendingAttribute = attributes.get(BlendingAttribute.Type) as BlendingAttribute?
			if (blendingAttribute != null) {
				context.setBlending(blendingAttribute.blended, blendingAttribute.sourceFunction, blendingAttribute.destFunction)
			} else {
				context.setBlending(false, 0, 0)
			}
		}

		// Common setters receive the combined attributes and renderable setters receive the
		// renderable itself, as each lambda expects.
		controller.commonSetters.setters.forEach {
			it.set(context, attributes)
		}
		controller.renderableSetters.setters.forEach {
			it.set(context, renderable)
		}

		// Uniforms are already uploaded here, so a renderable with no mesh part or mesh returns
		// without drawing.
		val meshPart = renderable.meshPart ?: return
		val mesh = meshPart.mesh ?: return

		mesh.render(controller.program, meshPart.primitiveType, 0, mesh.numIndices, true)

		// Remembered so end can unbind the mesh from the program.
		currentMesh = mesh
	}

	private fun unbind() {
		val program = currentProgram
		val mesh = currentMesh

		// The mesh is unbound only when both a mesh and a program are recorded; the fields are
		// then cleared, so setters read a null camera after end.
		if (mesh != null && program != null) {
			mesh.unbind(program)
		}

		currentCamera = null
		currentMesh = null
		currentProgram = null
		currentRenderable = null
		currentContext = null
	}

	override fun end() {
		unbind()
	}

	override fun compareTo(other: Shader?): Int {
		// Returns 0 only for this same instance, so distinct shaders are never ordered against
		// each other.
		if (other == null) return -1
		return if (other === this) 0 else 1
	}

	override fun canRender(instance: Renderable?): Boolean {
		// Accepts only renderables whose shader field equals this instance.
		return instance?.shader == this
	}
}
