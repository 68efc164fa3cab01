/*
 * Converts between this project's vectors and matrices and libGDX's float types, and intersects a
 * line with a plane.
 */
package fenrador.gdx.geometry

import fenrador.math.geometry.Line
import fenrador.math.geometry.Plane3d
import fenrador.math.matrix.Matrix4d
import fenrador.math.vector.Vector3d
import fenrador.math.vector.Vector3f
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3
import kotlin.math.abs

fun Vector3d.toVector3() = Vector3(x.toFloat(), y.toFloat(), z.toFloat())
fun Vector3f.toVector3() = Vector3(x, y, z)
fun Vector3.toVector3d() = Vector3d(x.toDouble(), y.toDouble(), z.toDouble())
fun Vector3.toVector3f() = Vector3f(x, y, z)

fun Vector3.set(v: Vector3f): Vector3 = set(v.x, v.y, v.z)
fun Vector3.set(v: Vector3d): Vector3 = set(v.x.toFloat(), v.y.toFloat(), v.z.toFloat())

/**
 * cpy keeps the receiver unchanged, since libGDX add and scl work in place.
 */
operator fun Vector3.plus(v: Vector3): Vector3 = cpy().add(v)
operator fun Vector3.times(s: Float): Vector3 = cpy().scl(s)

fun Matrix4d.toMatrix4() = Matrix4(FloatArray(16) { values[it].toFloat() })

object Intersection {
	/**
	 * The point where the infinite line through v0 and v1 meets the plane, or null when they are
	 * parallel.
	 */
	fun lineWithPlane(line: Line<Vector3d>, plane: Plane3d): Vector3d? {
		val direction = line.v1 - line.v0
		val denominator = plane.normal.dot(direction)
		// A line lying inside the plane also yields null.
		if (abs(denominator) < 1e-12) return null
		// Solves normal·(v0 + t·direction) + distance = 0 for t; e.g. v0 (0,0,5), v1 (0,0,4) and
		// plane z = 0 give t = 5 and the point (0,0,0).
		val t = -(plane.normal.dot(line.v0) + plane.distance) / denominator
		return line.v0 + direction * t
	}
}
