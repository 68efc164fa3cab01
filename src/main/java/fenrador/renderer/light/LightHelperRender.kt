/*
 * Draws a debug gizmo for the first directional light in the render manager's environment. On
 * every onUpdate it removes and disposes the previous helper model, then builds a fresh one if a
 * light exists. The gizmo is an arrow from a point 100 units back along the light to a fixed
 * pivot, gray lines through that point's projection at pivot height, and a faint filled triangle.
 * Only lastInstance survives between updates, so at most one gizmo is ever in the scene.
 */
@file:JvmName("LightHelperRenderKt")

package fenrador.renderer.light

import fenrador.gdx.geometry.toVector3
import fenrador.gdx.geometry.toVector3f
import fenrador.gdx.graphics.GeometryBuilder
import fenrador.gdx.graphics.addLine
import fenrador.gdx.graphics.addTriangle
import fenrador.math.geometry.Line
import fenrador.math.geometry.Triangle
import fenrador.math.geometry.direction
import fenrador.math.vector.Vector3f
import fenrador.renderer.RenderManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo

class LightHelperRender(val renderManager: RenderManager) {
    private val RAY_LENGTH = 100f
    /**
     * This is the helper currently in the scene; it owns its model, which is disposed when the
     * helper is replaced.
     */
    private var lastInstance: ModelInstance? = null
    /**
     * Blending is enabled so the triangle's 0.2 alpha renders translucent.
     */
    private val material = Material(BlendingAttribute(true, 1f))

    init {
        // Each update rebuilds the helper model showing the first directional light
        renderManager.onUpdate.then {
            lastInstance?.let {
                renderManager.remove(it)
                it.model.dispose()
                lastInstance = null
            }
            // With no directional light, it returns after the removal above, so no stale gizmo
            // remains.
            val light = (renderManager.environment.get(DirectionalLightsAttribute.Type) as? DirectionalLightsAttribute)?.lights?.firstOrNull() ?: return@then

            val pivot = Vector3f(0f, 0f, 2f)
            // The direction is negated so the target lies where the light comes from; direction
            // (1,0,-1) normalizes to about (0.707,0,-0.707), giving target (-70.7,0,72.7).
            val target = pivot + light.direction.toVector3f().normalize() * -RAY_LENGTH
            // The target's x and y are kept and z is set to 0, then the result is added to the
            // pivot; for the target above this gives (-70.7,0,2).
            val projection = pivot + target.xy.expand(0f)

            val tasks = arrayOf(
                GeometryBuilder.Task("", material, GeometryBuilder.GeometryType.LINES, GeometryBuilder.defaultVertexAttributes) {
                    it.addLine(Line(target, projection).convert {
                        VertexInfo().setPos(it.toVector3()).setCol(Color.GRAY)
                    })
                    it.addLine(Line(projection, pivot).convert {
                        VertexInfo().setPos(it.toVector3()).setCol(Color.GRAY)
                    })
                    for (line in addArrow(Line(target, pivot))) {
                        it.addLine(line.convert {
                            VertexInfo().setPos(it.toVector3()).setCol(Color.WHITE)
                        })
                    }
                },
                GeometryBuilder.Task("", material, GeometryBuilder.GeometryType.TRIANGLES, GeometryBuilder.defaultVertexAttributes) {
                    it.addTriangle(Triangle(pivot, target, projection).convert {
                        VertexInfo().setPos(it.toVector3()).setCol(1f, 1f, 1f, 0.2f)
                    })
                }
            )
            val lightModel = GeometryBuilder.build(tasks)
            val nextInstance = ModelInstance(lightModel)
            renderManager.add(nextInstance)
            lastInstance = nextInstance

        }

    }


}

/**
 * Returns the axis plus four barbs from v1, each stepped arrowSize back along the axis and pushed
 * 0.2·arrowSize sideways along ±(d×Z) and ±(d×(d×Z)). The cross products are not renormalized, so
 * barbs narrow as the axis nears Z and collapse onto it when parallel.
 */
internal fun addArrow(axis: Line<Vector3f>, arrowSize:Float = 5f) = listOf(
    axis,
    Line(
        axis.v1,
        axis.v1 - axis.direction().normalize() * arrowSize + (axis.direction().normalize().cross(Vector3f.Z) * arrowSize).times(0.2f)
    ),
    Line(
        axis.v1,
        axis.v1 - axis.direction().normalize() * arrowSize - (axis.direction().normalize().cross(Vector3f.Z) * arrowSize).times(0.2f)
    ),
    Line(
        axis.v1,
        axis.v1 - axis.direction().normalize() * arrowSize + (axis.direction().normalize().cross(axis.direction().normalize().cross(Vector3f.Z)) * arrowSize).times(0.2f)
    ),
    Line(
        axis.v1,
        axis.v1 - axis.direction().normalize() * arrowSize - (axis.direction().normalize().cross(axis.direction().normalize().cross(Vector3f.Z)) * arrowSize).times(0.2f)
    )
)
