@file:JvmName("LightHelperRenderKt")

package fenrador.renderer.light

import fenrador.math.geometry.Line
import fenrador.math.geometry.direction
import fenrador.math.vector.Vector3f

/**
 * Returns the axis plus four head strokes from v1, each stepping arrowSize back along the axis and
 * 0.2 * arrowSize sideways. The sideways vectors come from a cross product with Z, so an axis
 * parallel to Z gets zero-length side offsets.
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
