package fenrador.math.matrix

import fenrador.math.vector.Vector3d

/**
 * Column-major, as OpenGL and libGDX store matrices.
 */
data class Matrix4d(val values: List<Double>) {
	companion object {
		/**
		 * The axes become the first three columns, with no translation.
		 */
		fun createByAxis(x: Vector3d, y: Vector3d, z: Vector3d) = Matrix4d(listOf(
			x.x, x.y, x.z, 0.0,
			y.x, y.y, y.z, 0.0,
			z.x, z.y, z.z, 0.0,
			0.0, 0.0, 0.0, 1.0,
		))
	}
}
