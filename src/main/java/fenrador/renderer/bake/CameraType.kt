/*
 * Sealed base for camera projection kinds, extended by the orthographic and perspective types.
 */
package fenrador.renderer.bake

sealed class CameraType
