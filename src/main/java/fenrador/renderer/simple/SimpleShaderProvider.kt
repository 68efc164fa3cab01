/*
 * Works out, for each renderable, which compiled shader programs it needs and hands them to a
 * SimpleShader. The renderable's environment and material attributes, plus its vertex layout,
 * become a SimpleShaderKey. Each key becomes a set of preprocessor defines that is compiled
 * against either the depth or the colored shader source. The resulting ShaderControllers are
 * cached per key in a map that this instance owns, so renderables with equal keys share one
 * compiled program. Each renderable gets two controllers, one for the shadow-depth pass and one
 * for the colored pass.
 */
package fenrador.renderer.simple

import fenrador.file.FileReference
import fenrador.renderer.shader.ShaderBuilder
import fenrador.renderer.shader.ShaderController
import fenrador.renderer.shadow.ShadowAttribute
import fenrador.renderer.shadow.ShadowTextureAttribute

import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g3d.Attributes
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.Shader
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.utils.BaseShaderProvider

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute

class SimpleShaderProvider : BaseShaderProvider() {

    /**
     * Convenience overload that derives the key first, so callers with raw attributes share the
     * same cache as callers holding a key.
     */
    fun getController(shadowCreator: Boolean, attributes: Attributes, vertexAttributes: VertexAttributes): ShaderController {
        return getController(createKey(shadowCreator, attributes, vertexAttributes))
    }

    /**
     * Compiles only on the first request for a key. Key equality therefore decides whether two
     * renderables share a program.
     */
    fun getController(key: SimpleShaderKey): ShaderController {
        return controllers.getOrPut(key) { createEntry(key) }
    }

    /**
     * Holds every controller built by this provider. Nothing shown ever removes entries, so
     * compiled programs live as long as the provider.
     */
    private val controllers = mutableMapOf<SimpleShaderKey, ShaderController>()
    /**
     * Both controllers come from the same attribute set and differ only in the shadow-creation
     * flag, which selects the depth or the colored source in createEntry.
     */
    override fun createShader(renderable: Renderable): Shader {
        val vertexAttributes = renderable.meshPart.mesh.vertexAttributes
        val attributes = getAttributes(renderable)

        val shadow = getController(true, attributes, vertexAttributes)
        val colored = getController(false, attributes, vertexAttributes)

        return SimpleShader(this, shadow, colored)
    }

    companion object {
        private val simpleDepthFile = FileReference.classpath("shaders/simpleDepth")
        private val simpleColoredFile = FileReference.classpath("shaders/simpleColored")

        /**
         * Same merge as the renderable overload, but both inputs must be non-null.
         */
        fun getAttributes(environment: Environment, material: Material): Attributes {
            val attributes = Attributes()
            attributes.set(environment)
            attributes.set(material)
            return attributes

        }

        /**
         * The material is set after the environment, so a material attribute whose type matches an
         * environment attribute replaces it. A missing environment or material simply contributes
         * nothing.
         */
        fun getAttributes(renderable: Renderable): Attributes {
            val nextEnvironment = renderable.environment
            val nextMaterial = renderable.material

            val attributes = Attributes()
            if (nextEnvironment != null) {
                attributes.set(nextEnvironment)
            }
            if (nextMaterial != null) {
                attributes.set(nextMaterial)
            }
            return attributes
        }

        /**
         * Absent attributes fall back to false, except shadow receiving, which defaults to true.
         * For example, a material with only a diffuse texture on a mesh with normals gives
         * hasDiffuseTexture and hasVertexNormal true, receiveShadow true, and everything else
         * false.
         */
        fun createKey(shadowCreator: Boolean, attributes: Attributes, vertexAttributes: VertexAttributes): SimpleShaderKey {
            val diffuseColorAttribute = attributes.get(ColorAttribute::class.java, ColorAttribute.Diffuse)
            val baseColorAttribute = attributes.get(PBRColorAttribute::class.java, PBRColorAttribute.BaseColorFactor)
            val diffuseTextureAttribute = attributes.get(TextureAttribute::class.java, TextureAttribute.Diffuse)
            val normalTextureAttribute = attributes.get(TextureAttribute::class.java, TextureAttribute.Normal)
            val shadowTextureAttribute = attributes.get(ShadowTextureAttribute::class.java, ShadowTextureAttribute.ID)

            val blendingAttribute = attributes.get(BlendingAttribute::class.java, BlendingAttribute.Type)
            val hasColor = vertexAttributes.findByUsage(VertexAttributes.Usage.ColorUnpacked) != null
            val hasNormal = vertexAttributes.findByUsage(VertexAttributes.Usage.Normal) != null

            val shadowDebug = attributes.get(ShadowAttribute::class.java, ShadowAttribute.DEBUG)
            val shadowPcf = attributes.get(ShadowAttribute::class.java, ShadowAttribute.PCF)
            val shadowReceiver = attributes.get(ShadowAttribute::class.java, ShadowAttribute.RECEIVER)

            val colorCorrectionHdr = attributes.get(ColorCorrectionAttribute::class.java, ColorCorrectionAttribute.HDR)
            val colorCorrectionGamma = attributes.get(ColorCorrectionAttribute::class.java, ColorCorrectionAttribute.GAMMA)

            return SimpleShaderKey(
                debugShadow = shadowDebug?.enabled ?: false,

                shadowCreationPhase = shadowCreator,

                hasVertexNormal = hasNormal,
                hasVertexColor = hasColor,

                hasShadowTexture = shadowTextureAttribute != null,
                hasDiffuseTexture = diffuseTextureAttribute != null,
                hasNormalTexture = normalTextureAttribute != null,
                hasDiffuseColor = diffuseColorAttribute != null || baseColorAttribute != null,

                receiveShadow = shadowReceiver?.enabled ?: true,
                pcf = shadowPcf?.enabled ?: false,

                hdr = colorCorrectionHdr?.enabled ?: false,
                gamma = colorCorrectionGamma?.enabled ?: false,

                blend = blendingAttribute?.blended ?: false,
            )
        }

        /**
         * Each define switches on a feature in the shader source. For the example key above, the
         * set is CALCULATE_LIGHT and DIFFUSE_TEXTURE, with no RECEIVE_SHADOW because no shadow
         * texture is present.
         */
        fun createEntry(key: SimpleShaderKey): ShaderController {
            val defines = mutableSetOf<String>()

            if (key.debugShadow) defines += "DEBUG_SHADOW"

            if (key.hasVertexNormal) defines += "CALCULATE_LIGHT"
            if (key.hasVertexColor) defines += "VERTEX_COLOR"

            if (key.hasNormalTexture) defines += "NORMAL_TEXTURE"
            if (key.hasDiffuseTexture) defines += "DIFFUSE_TEXTURE"
            // Blended alpha is only defined when a diffuse texture exists. A blending attribute on
            // an untextured material adds nothing here.
            if (key.hasDiffuseTexture && key.blend) defines += "ALPHA_BLEND_TEXTURE"
            if (key.hasDiffuseColor) defines += "DIFFUSE_COLOR"

            // A shadow texture alone is enough unless a RECEIVER attribute explicitly turns
            // receiving off.
            if (key.hasShadowTexture && key.receiveShadow) defines += "RECEIVE_SHADOW"
            if (key.pcf) defines += "PCF_SHADOW"

            if (key.hdr) defines += "HDR_CORRECTION"
            if (key.gamma) defines += "GAMMA_CORRECTION"

            // The same define set compiles against different sources depending on the pass.
            val basePath = if (key.shadowCreationPhase) simpleDepthFile else simpleColoredFile
            val program = ShaderBuilder.build(basePath, defines)

            return ShaderController(program)
        }

    }
}
