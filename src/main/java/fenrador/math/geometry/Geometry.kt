/*
 * Line and triangle hold generic vertices, and convert maps every vertex through one function. The
 * file also has a radian-to-degree factor and a plane equation type.
 */
package fenrador.math.geometry

import fenrador.math.vector.Vector3d
import fenrador.math.vector.Vector3f

const val RADIAN_TO_DEGREE = 180.0 / Math.PI

data class Line<T>(val v0: T, val v1: T) {
	fun <R> convert(transform: (T) -> R) = Line(transform(v0), transform(v1))
}

/**
 * Points from v0 to v1 and is not normalised.
 */
fun Line<Vector3f>.direction() = v1 - v0

data class Triangle<T>(val v0: T, val v1: T, val v2: T) {
	fun <R> convert(transform: (T) -> R) = Triangle(transform(v0), transform(v1), transform(v2))
}

/**
 * The points p with normal · p + distance = 0.
 */
data class Plane3d(val normal: Vector3d, val distance: Double)
