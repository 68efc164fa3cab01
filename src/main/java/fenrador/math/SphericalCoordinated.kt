package fenrador.math

import fenrador.math.vector.Vector3d
import kotlin.math.cos
import kotlin.math.sin

/**
 * Z is up: horizontalAngle is the azimuth in the XY plane from +X, verticalAngle the elevation
 * above that plane, both in radians.
 */
data class SphericalCoordinated(val range: Double, val verticalAngle: Double, val horizontalAngle: Double) {
	fun fromSpherical() = Vector3d(
		range * cos(verticalAngle) * cos(horizontalAngle),
		range * cos(verticalAngle) * sin(horizontalAngle),
		range * sin(verticalAngle),
	)
}
