// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.attributes

import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.attributes.FloatAttribute

class PBRFloatAttribute(type: Long, value: Float) : FloatAttribute(type, value) {
	override fun copy(): Attribute = PBRFloatAttribute(type, value)

	companion object {
		@JvmField
		val Roughness: Long = register("roughnessFactor")
		@JvmField
		val Metallic: Long = register("metallicFactor")

		@JvmStatic
		fun createRoughness(value: Float) = PBRFloatAttribute(Roughness, value)
		@JvmStatic
		fun createMetallic(value: Float) = PBRFloatAttribute(Metallic, value)
	}
}
