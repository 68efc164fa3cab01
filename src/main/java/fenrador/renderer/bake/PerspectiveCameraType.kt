/*
 * Camera type for perspective projection, carrying its field of view.
 */
package fenrador.renderer.bake

class PerspectiveCameraType(val fieldOfView: Double) : CameraType()
