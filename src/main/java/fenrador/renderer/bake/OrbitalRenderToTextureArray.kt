/*
 * Renders the providers from cameras that orbit a center point, with one frame for each spherical
 * position, into a texture array. All the work runs in the constructor: the positions become frame
 * settings, then one render call fills the array and collects the pixmaps.
 */
package fenrador.renderer.bake

import fenrador.math.SphericalCoordinated
import fenrador.math.geometry.RADIAN_TO_DEGREE
import fenrador.math.vector.Vector3d
import fenrador.renderer.RenderManager

import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider

import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

class OrbitalRenderToTextureArray(
	val renderManager: RenderManager,
	val renderSettings: RenderSettings,
	val shaderProvider: ShaderProvider,
	val providers: List<RenderableProvider>,
	val center: Vector3d,
	val positions: List<SphericalCoordinated>,
) {
	val renderer = RenderToTarget(renderManager, renderSettings, shaderProvider)
	val frameSettingsList = positions.map { generateFrameSettings(it) }
	/**
	 * Property initializers run top to bottom, so the frame list exists before this render call
	 * uses it.
	 */
	val outputTextureArray = renderer.renderToTextureArray(providers, frameSettingsList)
	val outputPixmapList = renderer.getPixmapMap().values

	private fun generateFrameSettings(spherical: SphericalCoordinated): FrameSettings {
		val cartesian = spherical.fromSpherical()
		val horizontalAngle = spherical.horizontalAngle
		val verticalAngle = spherical.verticalAngle
		// Negating the normalized offset points the camera from its orbit position back at the
		// center.
		val cameraDirection = (-cartesian.normalize())
		// horizontal vector perpendicular to the viewing azimuth
		val right = Vector3d(cos(horizontalAngle + Math.PI / 2), sin(horizontalAngle + Math.PI / 2), 0.0)
		val up = right.cross(cameraDirection).normalize()

		val transform = CameraTransform(center + cartesian, cameraDirection, up)

		val hAngleDegree = horizontalAngle * RADIAN_TO_DEGREE
		val vAngleDegree = verticalAngle * RADIAN_TO_DEGREE

		// Angles are rounded to whole degrees, so a horizontal angle of PI/2 shows as "ha: 90".
		val title = "ha: " + hAngleDegree.roundToInt() + "; va: " + vAngleDegree.roundToInt()
		return FrameSettings(transform, title)
	}
}
