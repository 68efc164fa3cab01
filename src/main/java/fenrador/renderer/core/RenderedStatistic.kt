/*
 * Keeps two frame totals: append sums into the current frame, nextFrame publishes it and restarts
 * at zero, and get returns the last finished frame.
 */
package fenrador.renderer.core

class RenderedStatistic {
    private var lastFrame = RenderedAmountAndTime.ZERO
    private var currentFrame = RenderedAmountAndTime.ZERO

    fun nextFrame() {
        lastFrame = currentFrame
        currentFrame = RenderedAmountAndTime.ZERO
    }

    fun append(info: RenderedAmountAndTime) {
        currentFrame += info
    }

    fun get(): RenderedAmountAndTime {
        return lastFrame
    }
}
