/*
 * Collects libGDX material attributes in an ordered list through chainable setters and turns them
 * into a Material. Most setters first remove any existing attribute of the same kind and then
 * append the new one, so at most one base color, one texture per type, one cull face and one
 * blending attribute normally remain. Attributes appended through add bypass this replacement.
 */
package fenrador.renderer.util

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor
import com.badlogic.gdx.utils.Array

import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute
import net.mgsx.gltf.scene3d.attributes.PBRFloatAttribute
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute

@Deprecated("Use instead Material(vararg Attributes. ..)")
class MaterialBuilder {
    /**
     * Public and mutable, so callers can edit it directly. build copies its current contents at
     * the time of the call.
     */
    val attributes = mutableListOf<Attribute>()

    /**
     * Every builder starts with a white base color, which a later setColor replaces and removeAll
     * deletes.
     */
    init {
        this.setColor(Color.WHITE)
    }

    fun build(): Material {
        // toTypedArray makes a snapshot, so changes to the builder after build do not reach the
        // returned Material.
        return Material(Array(attributes.toTypedArray()))
    }

    fun removeIf(condition: (Attribute) -> Boolean): MaterialBuilder {
        attributes.removeIf { condition(it) }
        return this
    }

    fun removeAll(): MaterialBuilder {
        attributes.clear()
        return this
    }

    fun add(attribute: Attribute): MaterialBuilder {
        attributes += attribute
        return this
    }


    /**
     * Replaces only a texture of the same type. The texture's current filters and wraps are copied
     * into the descriptor at call time.
     */
    fun setTexture(texture: Texture, type: Long = PBRTextureAttribute.BaseColorTexture): MaterialBuilder {
        attributes.removeAll { it is PBRTextureAttribute && it.type == type }
        attributes += PBRTextureAttribute(type, TextureDescriptor(texture, texture.minFilter, texture.magFilter, texture.uWrap, texture.vWrap))

        return this
    }

    fun setColor(color: Color): MaterialBuilder {
        attributes.removeAll { it is PBRColorAttribute && it.type == PBRColorAttribute.BaseColorFactor }
        attributes += PBRColorAttribute.createBaseColorFactor(color)

        return this
    }

    /**
     * Both values are always replaced together, narrowed from Double to Float.
     */
    fun setProperties(roughness: Double, metallic: Double): MaterialBuilder {
        attributes.removeAll { it is PBRFloatAttribute && (it.type == PBRFloatAttribute.Roughness || it.type == PBRFloatAttribute.Metallic) }

        attributes += PBRFloatAttribute.createRoughness(roughness.toFloat())
        attributes += PBRFloatAttribute.createMetallic(metallic.toFloat())
        return this
    }

    /**
     * For example, cullFront false and cullBack true gives GL_BACK, while both false stores 0.
     */
    fun setCullFace(cullFront: Boolean, cullBack: Boolean): MaterialBuilder {
        val cullFace = if (cullBack && cullFront) {
            GL20.GL_FRONT_AND_BACK
        } else if (cullBack) {
            GL20.GL_BACK
        } else if (cullFront) {
            GL20.GL_FRONT
        } else {
            0
        }

        attributes.removeAll { it is IntAttribute && it.type == IntAttribute.CullFace }
        attributes += IntAttribute(IntAttribute.CullFace, cullFace)
        return this
    }

    /**
     * An opacity of 1.0 or more only removes blending, leaving the material opaque. For example,
     * 0.5 adds a blended attribute with opacity 0.5f.
     */
    fun setOpacity(opacity: Double): MaterialBuilder {
        attributes.removeAll { it is BlendingAttribute }
        if (opacity < 1.0) {
            attributes += BlendingAttribute(true, opacity.toFloat())
        }
        return this
    }

    /**
     * Inspects the material passed in, not this builder's list, and reports true for any PBR
     * texture type.
     */
    fun hasTexture(material: Material): Boolean {
        material.forEach { attribute ->
            if (attribute is PBRTextureAttribute) {
                return true
            }
        }
        return false
    }
}
