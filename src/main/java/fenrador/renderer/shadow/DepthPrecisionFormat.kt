/*
 * Selects the precision used by ShadowFrameBuffer's depth and color attachments.
 */
package fenrador.renderer.shadow

enum class DepthPrecisionFormat {
    F16,
    F32,
}
