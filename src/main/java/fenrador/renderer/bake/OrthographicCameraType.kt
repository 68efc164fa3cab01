/*
 * Camera type for orthographic projection, carrying its zoom factor.
 */
package fenrador.renderer.bake

class OrthographicCameraType(val zoom: Double) : CameraType()
