// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.attributes

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute

class PBRColorAttribute(type: Long, color: Color) : ColorAttribute(type, color) {
	override fun copy(): Attribute = PBRColorAttribute(type, color)

	companion object {
		@JvmField
		val BaseColorFactor: Long = register("baseColorFactor")

		init {
			// ColorAttribute's constructor rejects types outside its mask.
			Mask = Mask or BaseColorFactor
		}

		@JvmStatic
		fun createBaseColorFactor(color: Color) = PBRColorAttribute(BaseColorFactor, color)
	}
}
