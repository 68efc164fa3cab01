/*
 * Small immutable 2D vectors of ints, floats and doubles, with conversions between them.
 */
package fenrador.math.vector

import kotlin.math.sqrt

data class Vector2i(val x: Int, val y: Int) {
	/**
	 * Sets both components to v.
	 */
	constructor(v: Int) : this(v, v)

	fun toVector2d() = Vector2d(x.toDouble(), y.toDouble())
}

data class Vector2f(val x: Float, val y: Float) {
	constructor(v: Float) : this(v, v)

	fun expand(z: Float) = Vector3f(x, y, z)
}

data class Vector2d(val x: Double, val y: Double) {
	fun length() = sqrt(x * x + y * y)
}
