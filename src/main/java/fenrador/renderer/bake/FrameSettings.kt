/*
 * Pairs a camera transform with a frame title, which is empty by default.
 */
package fenrador.renderer.bake

data class FrameSettings(val transform: CameraTransform, val name: String = "")
