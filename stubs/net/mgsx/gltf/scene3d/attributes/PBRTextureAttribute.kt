// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.attributes

import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor

class PBRTextureAttribute : TextureAttribute {
	constructor(type: Long, texture: Texture) : super(type, texture)
	constructor(type: Long, descriptor: TextureDescriptor<Texture>) : super(type, descriptor)
	constructor(copyFrom: PBRTextureAttribute) : super(copyFrom)

	override fun copy(): Attribute = PBRTextureAttribute(this)

	companion object {
		@JvmField
		val BaseColorTexture: Long = register("diffuseTexture")
		@JvmField
		val BRDFLUTTexture: Long = register("brdfLUTSampler")

		init {
			// TextureAttribute's constructor rejects types outside its mask.
			Mask = Mask or BaseColorTexture or BRDFLUTTexture
		}
	}
}
