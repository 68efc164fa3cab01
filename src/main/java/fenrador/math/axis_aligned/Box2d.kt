/*
 * An axis-aligned rectangle given by its min and max corners.
 */
package fenrador.math.axis_aligned

import fenrador.math.vector.Vector2d

data class Box2d(val min: Vector2d, val max: Vector2d)
