// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.attributes

import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.attributes.CubemapAttribute
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor

class PBRCubemapAttribute : CubemapAttribute {
	constructor(type: Long, cubemap: Cubemap) : super(type, cubemap)
	constructor(type: Long, descriptor: TextureDescriptor<Cubemap>) : super(type, descriptor)

	override fun copy(): Attribute = PBRCubemapAttribute(type, textureDescription)

	companion object {
		@JvmField
		val SpecularEnv: Long = register("specularCubemap")
		@JvmField
		val DiffuseEnv: Long = register("diffuseCubemap")

		init {
			// CubemapAttribute's constructor rejects types outside its mask.
			Mask = Mask or SpecularEnv or DiffuseEnv
		}

		@JvmStatic
		fun createSpecularEnv(cubemap: Cubemap) = PBRCubemapAttribute(SpecularEnv, cubemap)
		@JvmStatic
		fun createDiffuseEnv(cubemap: Cubemap) = PBRCubemapAttribute(DiffuseEnv, cubemap)
	}
}
