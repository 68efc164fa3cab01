/*
 * Builds the off-screen target that shadow rendering draws into. It has a depth renderbuffer and a
 * single-channel float color texture of the given size, and both take their precision from
 * DepthPrecisionFormat. The builder lives in the companion because it has to exist before the
 * FrameBuffer superclass constructor runs.
 */
package fenrador.renderer.shadow

import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.GL30
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer.FrameBufferBuilder

class ShadowFrameBuffer(val format: DepthPrecisionFormat, width: Int, height: Int) : FrameBuffer(build(format, width, height)) {

    companion object {
        private fun build(format: DepthPrecisionFormat, width: Int, height: Int): FrameBufferBuilder {
            // The 32-bit float depth format is a GL30 constant, so F32 needs a GL 3 level context.
            val depthType = when (format) {
                DepthPrecisionFormat.F16 -> GL20.GL_DEPTH_COMPONENT16
                DepthPrecisionFormat.F32 -> GL30.GL_DEPTH_COMPONENT32F
            }
            val colorType = when (format) {
                DepthPrecisionFormat.F16 -> GL30.GL_R16F
                DepthPrecisionFormat.F32 -> GL30.GL_R32F
            }
            val frameBufferBuilder = FrameBufferBuilder(width, height);
            frameBufferBuilder.addDepthRenderBuffer(depthType)
            // Only the red channel is stored, as float, in 16 or 32 bits to match the depth
            // precision.
            frameBufferBuilder.addColorTextureAttachment(colorType, GL30.GL_RED, GL20.GL_FLOAT);
            return frameBufferBuilder
        }
    }
}
