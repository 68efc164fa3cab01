/*
 * Keeps a directional-light shadow area centred under the camera's view. The constructor hooks
 * update onto the render manager's post-render event, so nothing else has to call it. Each update
 * casts the camera's forward ray, up to the far plane, against the z = 0 ground. The distance to
 * the hit point, scaled by camera tilt, sets the shadow view range. The light's elevation sets the
 * depth of the view rectangle.
 */
package fenrador.renderer.shadow

import fenrador.gdx.geometry.Intersection
import fenrador.gdx.geometry.toVector3
import fenrador.gdx.geometry.toVector3d
import fenrador.math.geometry.Line
import fenrador.math.geometry.Plane3d
import fenrador.math.vector.Vector2f
import fenrador.math.vector.Vector3d
import fenrador.misc.clamp
import fenrador.renderer.RenderManager

import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight
import kotlin.math.abs
import kotlin.math.atan2

class PlaneShadowAdapter(val renderManager: RenderManager, val shadowRender: ShadowRender, val light: DirectionalLight) {

    init {
        renderManager.watcher.onPostRender.then {
            update()
        }
    }

    // Centers the shadow area on the point where the camera ray meets the ground plane (z = 0)
    private fun update() {
        val cameraRay = renderManager.camera.let { camera ->
            Line(camera.position.toVector3d(), camera.position.toVector3d() + camera.direction.toVector3d() * camera.far.toDouble())
        }

        val plane = Plane3d(Vector3d.Z, 0.0)
        // When the ray does not reach the plane within the far distance, the previous shadow
        // settings stay in place.
        val intersection = Intersection.lineWithPlane(cameraRay, plane) ?: return

        val toCamera = renderManager.camera.position.toVector3d() - intersection
        // Length divided by height grows as the camera tilts toward the horizon: looking straight
        // down gives 1.4 + 0.7 = 2.1, and a 30° downward view gives 1.4 + 1.4 = 2.8. The 0.001
        // keeps the divisor above zero at ground level.
        val heightFactor = (1.4 + 0.7 * toCamera.length() / (abs(toCamera.z) + 0.001)).toFloat()
        val lightDirection = light.direction.toVector3d()
        // Angle of the light above the horizontal, from 0 to π/2 radians.
        val lightElevation = atan2(abs(lightDirection.z), lightDirection.xy.length())
        // The clamped radians become the depth-to-width ratio of the view, so a 45° light (about
        // 0.785) yields a view 0.785 times as deep as it is wide.
        val heightAspect = clamp(lightElevation, 0.5, 1.0).toFloat()
        // A camera 10 units from the hit point, looking straight down, gives a range of 21.
        val range = toCamera.length().toFloat() * heightFactor



        shadowRender.settings = shadowRender.settings.copy(
            viewSize = Vector2f(range, range * heightAspect),
            viewRange = range
        )
        shadowRender.setCenter(intersection.toVector3())
    }
}
