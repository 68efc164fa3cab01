/*
 * Holds the camera projection type together with its near and far distances.
 */
package fenrador.renderer.bake

class CameraSettings(
	val type: CameraType,
	val near: Double,
	val far: Double
)
