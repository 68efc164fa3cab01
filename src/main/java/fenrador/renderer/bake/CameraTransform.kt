/*
 * Holds a camera's world position, viewing direction and up vector.
 */
package fenrador.renderer.bake

import fenrador.math.vector.Vector3d

class CameraTransform(val position: Vector3d, val direction: Vector3d, val up: Vector3d)
