/*
 * Immutable 3D float and double vectors; every operator returns a new instance.
 */
package fenrador.math.vector

import kotlin.math.sqrt

data class Vector3f(val x: Float, val y: Float, val z: Float) {
	companion object {
		val Z = Vector3f(0f, 0f, 1f)
	}

	val xy get() = Vector2f(x, y)

	operator fun plus(v: Vector3f) = Vector3f(x + v.x, y + v.y, z + v.z)
	operator fun minus(v: Vector3f) = Vector3f(x - v.x, y - v.y, z - v.z)
	operator fun times(s: Float) = Vector3f(x * s, y * s, z * s)

	fun length() = sqrt(x * x + y * y + z * z)
	/**
	 * A zero-length vector divides by zero here, which gives NaN components.
	 */
	fun normalize() = times(1f / length())
	/**
	 * Right-handed cross product; e.g. X × Y gives (0, 0, 1).
	 */
	fun cross(v: Vector3f) = Vector3f(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x)
}

data class Vector3d(val x: Double, val y: Double, val z: Double) {
	companion object {
		val ONE = Vector3d(1.0, 1.0, 1.0)
		val Z = Vector3d(0.0, 0.0, 1.0)
	}

	/**
	 * xy drops z.
	 */
	val xy get() = Vector2d(x, y)

	operator fun plus(v: Vector3d) = Vector3d(x + v.x, y + v.y, z + v.z)
	operator fun minus(v: Vector3d) = Vector3d(x - v.x, y - v.y, z - v.z)
	operator fun unaryMinus() = Vector3d(-x, -y, -z)
	operator fun times(s: Double) = Vector3d(x * s, y * s, z * s)

	fun dot(v: Vector3d) = x * v.x + y * v.y + z * v.z
	/**
	 * The square root of the vector's dot product with itself; e.g. (3, 4, 0) gives 5.
	 */
	fun length() = sqrt(dot(this))
	fun normalize() = times(1.0 / length())
	fun cross(v: Vector3d) = Vector3d(y * v.z - z * v.y, z * v.x - x * v.z, x * v.y - y * v.x)
}

data class Vector4d(val x: Double, val y: Double, val z: Double, val w: Double)
