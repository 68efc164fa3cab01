/*
 * Extension functions that return a new Material holding the receiver's attributes plus the given
 * ones, leaving the receiver unchanged.
 */
package fenrador.renderer.util

import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.Attributes
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.utils.Array

/**
 * Attributes are gathered into a list in order, the receiver's first and then the argument, and
 * the result is built from that list.
 */
fun Material.addAttribute(attribute: Attribute): Material {
	val attributes = ArrayList<Attribute>()
	attributes.addAll(this)
	attributes.add(attribute)
	return Material(Array(attributes.toTypedArray()))
}

fun Material.addAttributes(other: Attributes): Material {
	val attributes = ArrayList<Attribute>()
	attributes.addAll(this)
	attributes.addAll(other)
	return Material(Array(attributes.toTypedArray()))
}

fun Material.plus(attribute: Attribute): Material {
	return this.addAttribute(attribute)
}

fun Material.plus(attributes: Attributes): Material {
	return addAttributes(attributes)
}
