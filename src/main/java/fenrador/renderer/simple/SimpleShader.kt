/*
 * Draws libGDX renderables with one of two ShaderControllers: the depth controller while the
 * environment holds a DepthRenderPassAttribute (the shadow-map pass), and the colored controller
 * otherwise. The init block registers uniform setters on both controllers. begin stores the camera
 * and context. render rebinds the program and per-material GL state only when the material
 * changes, then runs the per-renderable setters and draws the mesh part. end restores the winding
 * and clears the cached state, so begin must come before render, which draws nothing while no
 * context is set.
 */
package fenrador.renderer.simple

import fenrador.renderer.core.DepthRenderPassAttribute
import fenrador.renderer.shader.ShaderController
import fenrador.renderer.shadow.DiscardAlphaTestAttribute
import fenrador.renderer.shadow.ShadowAttribute
import fenrador.renderer.shadow.ShadowLightAttribute
import fenrador.renderer.shadow.ShadowTextureAttribute

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g3d.Attributes
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.Shader
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.attributes.DepthTestAttribute
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.utils.RenderContext
import com.badlogic.gdx.math.Matrix3
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx

import org.lwjgl.opengl.GL11

class SimpleShader(
    val provider: SimpleShaderProvider,
    val depthController: ShaderController,
    val coloredController: ShaderController,
) : Shader {
    private var currentContext: RenderContext? = null
    /**
     * Compared with != against each renderable's material, so a run of renderables sharing a
     * material keeps the program, depth, blend and cull state bound by the first one.
     */
    private var currentMaterial: Material? = null
    private var currentCamera: Camera? = null
    /**
     * Records whether this shader last set glFrontFace to clockwise, so the GL call is made only
     * when the winding actually changes.
     */
    private var CW = false
    /**
     * Set when the bound material disables shadow casting during the depth pass; render then skips
     * every renderable until a different material arrives.
     */
    private var discardByMaterial = false

    companion object {
        /**
         * Shared by all instances and off by default; when on, render computes a world-transform
         * determinant for every renderable.
         */
        var checkNegativeScale = false
    }

    init {
        // Setters are registered at construction so they exist before the first render; the depth
        // controller receives only the light-model matrix setter.
        setup(depthController, true)
        setup(coloredController, false)
    }

    override fun init() {
    }

    /**
     * Returns 0 only for this very instance, -1 for null and 1 for any other shader.
     */
    override fun compareTo(other: Shader?): Int {
        if (other == null) return -1
        return if (other === this) 0 else 1
    }

    override fun canRender(instance: Renderable) : Boolean {
        if (instance.shader === this) return true
        // Asks the provider which controller this renderable's attributes and vertex layout would
        // select for the colored pass, and accepts only if it is this shader's colored controller.
        return coloredController == getShaderEntry(false, instance)
    }

    private fun getShaderEntry(shadowCreationPhase: Boolean, instance: Renderable): ShaderController {
        val combinedAttributes = SimpleShaderProvider.getAttributes(instance)
        val vertexAttributes = instance.meshPart.mesh.vertexAttributes
        return provider.getController(shadowCreationPhase, combinedAttributes, vertexAttributes)
    }

    override fun begin(camera: Camera, context: RenderContext) {
        currentCamera = camera
        currentContext = context
    }

    override fun render(renderable: Renderable) {
        val context = currentContext ?: return

        // The pass is chosen from the environment, not the material, so the same material can be
        // drawn in both passes.
        val shadowCreationPhase = renderable.environment.get(DepthRenderPassAttribute.ID) is DepthRenderPassAttribute

        val shaderEntry = if (shadowCreationPhase) depthController else coloredController
        if (currentMaterial != renderable.material) {
            discardByMaterial = false

            currentMaterial = renderable.material
            val combinedAttributes = SimpleShaderProvider.getAttributes(renderable)
            bindAttributes(context, combinedAttributes, shaderEntry, shadowCreationPhase)
        }

        // A disabled shadow caster also skips the per-renderable setters and the draw call.
        if (discardByMaterial) return

        // Per-renderable setters, such as the model, normal and light-model matrices, run for
        // every renderable, unlike the common setters, which run only on a material change.
        for (setter in shaderEntry.renderableSetters.setters) {
            setter.set(context, renderable)
        }

        // A mirrored (negative determinant) transform flips the winding order
        if (checkNegativeScale) {
            // A transform scaled by (-1, 1, 1) has determinant -1, so its triangles appear
            // mirrored and clockwise winding must be treated as front-facing.
            val negativeScale = renderable.worldTransform.det() < 0
            if (CW != negativeScale) {
                CW = negativeScale
                GL11.glFrontFace(if (CW) GL11.GL_CW else GL11.GL_CCW)
            }
        }

        val part = renderable.meshPart
        val mesh = part.mesh
        mesh.render(shaderEntry.program, part.primitiveType, part.offset, part.size, true)
    }


    private fun bindAttributes(context: RenderContext, combinedAttributes: Attributes, shaderEntry: ShaderController, shadowCreationPhase: Boolean) {
        // The program must be bound before the common setters upload their uniforms into it.
        shaderEntry.program.bind()

        for (setter in shaderEntry.commonSetters.setters) {
            setter.set(context, combinedAttributes)
        }

        val depthAttribute = combinedAttributes.get(DepthTestAttribute::class.java,DepthTestAttribute.Type)
        if (depthAttribute == null) {
            // Without a depth attribute, LEQUAL testing over the full 0..1 range with depth writes
            // is used.
            context.setDepthTest(GL20.GL_LEQUAL, 0f, 1f)
            context.setDepthMask(true)
        } else {
            context.setDepthTest(depthAttribute.depthFunc, depthAttribute.depthRangeNear, depthAttribute.depthRangeFar)
            context.setDepthMask(depthAttribute.depthMask)
        }

        // Blending is left as it was during the depth pass.
        if (!shadowCreationPhase) {
            val blendAttribute = combinedAttributes.get(BlendingAttribute::class.java, BlendingAttribute.Type)
            if (blendAttribute == null) {
                context.setBlending(false, GL20.GL_ONE, GL20.GL_ONE)
            } else {
                context.setBlending(blendAttribute.blended, blendAttribute.sourceFunction, blendAttribute.destFunction)
            }
        }

        val lineWidthAttribute = combinedAttributes.get(LineWidthAttribute::class.java, LineWidthAttribute.ID)
        Gdx.gl.glLineWidth(lineWidthAttribute?.value ?: 1f)

        // Back-face culling is the default when the material has no CullFace attribute.
        val cullingFaceAttribute = (combinedAttributes.get(IntAttribute.CullFace) as? IntAttribute)?.value ?: GL20.GL_BACK

        if (shadowCreationPhase) {
            val shadowingAttribute = combinedAttributes.get(ShadowAttribute::class.java, ShadowAttribute.CASTER)
            // Returns before the cull face is set, so culling keeps whatever the previous material
            // left.
            if (shadowingAttribute != null && !shadowingAttribute.enabled) {
                discardByMaterial = true
                return
            }

            // The shadow pass culls the opposite faces
            val newValue = when (cullingFaceAttribute) {
                GL20.GL_BACK -> GL20.GL_FRONT
                GL20.GL_FRONT -> GL20.GL_BACK
                GL20.GL_FRONT_AND_BACK -> GL20.GL_FRONT_AND_BACK
                else -> cullingFaceAttribute
            }

            context.setCullFace(newValue)
        } else {
            context.setCullFace(cullingFaceAttribute)
        }
    }

    override fun dispose() {

    }

    override fun end() {
        // Front faces go back to GL's counter-clockwise default, which the next shader assumes.
        if (CW) {
            // The flag is cleared together with the GL state, so the next render that needs
            // clockwise winding issues the call again.
            CW = false
            GL11.glFrontFace(GL11.GL_CCW)
        }
        currentCamera = null
        currentContext = null
        // Clearing the material forces the first render after the next begin to bind program and
        // state again.
        currentMaterial = null
    }


    private fun setup(data: ShaderController, shadowCreator: Boolean) {
        data.renderableSetters.apply {
            if (shadowCreator) {
                matrix4("u_light_model_matrix") {
                    // The projection-view is copied because mul modifies the receiver. Without a
                    // ShadowLightAttribute, an identity matrix leaves only the world transform.
                    val matrix = it.environment.get(ShadowLightAttribute::class.java, ShadowLightAttribute.ID)?.lightProjectionView?.cpy()
                        ?: Matrix4()
                    matrix.mul(it.worldTransform)
                }
            } else {
                matrix4("u_model_matrix") { it.worldTransform }
                matrix3("u_normal_matrix") {
                    val normalMatrix = Matrix3()
                    normalMatrix.set(it.worldTransform)
                    // The inverse transpose of the upper 3x3 keeps normals perpendicular under
                    // non-uniform scale. For example, a scale of (2, 1, 1) gives (0.5, 1, 1). A
                    // singular matrix is sent without inversion.
                    if (normalMatrix.det() != 0f) {
                        normalMatrix.inv().transpose()
                    } else {
                        normalMatrix
                    }
                }
            }
        }

        data.commonSetters.apply {
            if (!shadowCreator) {
                texture("u_albedo_texture") {
                    it.get(TextureAttribute::class.java, TextureAttribute.Diffuse)?.textureDescription
                }
            }

            if (!shadowCreator) {
                float("u_discard_alpha_test_threshold") {
                    val discardAlphaTest = it.get(DiscardAlphaTestAttribute::class.java, DiscardAlphaTestAttribute.ID)
                    // The alpha-test threshold falls back to 0.01 when the material has no
                    // DiscardAlphaTestAttribute.
                    discardAlphaTest?.threshold ?: 0.01f
                }
            }
            if (!shadowCreator) {
                matrix4("u_light_projection_view_matrix") {
                    it.get(ShadowLightAttribute::class.java, ShadowLightAttribute.ID)?.lightProjectionView
                }
            }
            if (!shadowCreator) {
                matrix4("u_projection_view_matrix") {
                    // The camera comes from begin; common setters run inside render, after begin
                    // has stored it.
                    currentCamera?.combined
                }
            }
            if (!shadowCreator) {
                float("u_shadow_bias") {
                    val shadowingAttribute = it.get(ShadowAttribute::class.java, ShadowAttribute.BIAS)
                    // The bias is 0 when the attribute is missing or disabled.
                    if (shadowingAttribute == null || !shadowingAttribute.enabled) {
                        0f
                    } else {
                        shadowingAttribute.value

                    }
                }
            }
            if (!shadowCreator) {
                float("u_light_intensity") {
                    // Only the first directional light is used. Its intensity is 1 unless it is a
                    // DirectionalLightEx, and 0 with no directional light.
                    val lightAttribute = it.get(DirectionalLightsAttribute::class.java, DirectionalLightsAttribute.Type) ?: return@float 0f

                    // Any other light type gets intensity 1 from the fallback below.
                    val light: DirectionalLightEx? = lightAttribute.lights.first() as? DirectionalLightEx
                    light?.intensity ?: 1f
                }
            }
            if (!shadowCreator) {
                texture("u_normal_texture") {
                    it.get(TextureAttribute::class.java, TextureAttribute.Normal)?.textureDescription
                }
            }
            if (!shadowCreator) {
                color("u_ambient_color") {
                    val colorAttribute = it.get(ColorAttribute.AmbientLight) as? ColorAttribute
                    applyOpacity(it, colorAttribute?.color)
                }
            }

            if (!shadowCreator) {
                color("u_emissive_color") {
                    val colorAttribute = it.get(ColorAttribute.Emissive) as? ColorAttribute
                    // Emissive falls back to black. The ambient and diffuse setters return null
                    // when their attribute is absent.
                    if (colorAttribute == null) Color.BLACK else applyOpacity(it, colorAttribute.color)
                }
            }

            if (!shadowCreator) {
                color("u_diffuse_color") {
                    // When no Diffuse color is present, the glTF PBR base color factor is used.
                    val colorAttribute = it.get(ColorAttribute::class.java, ColorAttribute.Diffuse) ?: it.get(ColorAttribute::class.java, PBRColorAttribute.BaseColorFactor)
                    applyOpacity(it, colorAttribute?.color)
                }
            }


            if (!shadowCreator) {
                texture("u_shadow_texture") {
                    it.get(ShadowTextureAttribute::class.java, ShadowTextureAttribute.ID)?.depthTexture
                }
            }

            if (!shadowCreator) {
                vector2("u_shadow_texture_size") {
                    val shadowTexture = it.get(ShadowTextureAttribute::class.java, ShadowTextureAttribute.ID) ?: return@vector2 null
                    // The texel size comes from the depth texture's own dimensions, so the shader
                    // can scale offsets into it. It is null when no shadow texture is attached.
                    Vector2(shadowTexture.depthTexture.texture.width.toFloat(), shadowTexture.depthTexture.texture.height.toFloat())
                }
            }


            if (!shadowCreator) {
                vector3("u_inversed_light_direction") {
                    val lightAttribute =
                        it.get(DirectionalLightsAttribute::class.java, DirectionalLightsAttribute.Type) ?: return@vector3 Vector3()

                    val light = lightAttribute.lights.first()

                    // The direction is copied before negating so the light's own vector is not
                    // changed. The result points toward the light, and is a zero vector when there
                    // are no directional lights.
                    light.direction.cpy().scl(-1f)
                }
            }
        }
    }

    /**
     * Multiplies the color's alpha by the material's blending opacity. With alpha 0.8 and opacity
     * 0.5 the result has alpha 0.4. The input is returned as-is when there is no BlendingAttribute
     * or the opacity is exactly 1.
     */
    fun applyOpacity(attributes: Attributes, color: Color?): Color? {
        if (color == null) return null
        val opacity =  (attributes.get(BlendingAttribute.Type) as? BlendingAttribute ?: return color).opacity
        if (opacity == 1f) return color
        // The color is copied so the attribute's stored color is not scaled again on each bind.
        val result = color.cpy()
        result.a *= opacity
        return result
    }
}
