/*
 * Binds two setter lists to one program, one fed shared attributes and one fed each renderable;
 * getAttribute looks up an attribute by its type bits, cast to the requested class.
 */
package fenrador.renderer.shader

import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.Attributes
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.glutils.ShaderProgram

class ShaderController(val program: ShaderProgram) {
	val commonSetters = ShaderSetterList<Attributes>(program)
	val renderableSetters = ShaderSetterList<Renderable>(program)
}

inline fun <reified T : Attribute> Attributes.getAttribute(type: Long): T? {
	return get(T::class.java, type)
}
