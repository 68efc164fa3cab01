package fenrador.renderer.core

import kotlin.time.Duration

/**
 * Private constructor: new values come only from ZERO and addition.
 */
data class RenderedAmountAndTime private constructor(val frameTime: Duration, val amounts: RenderedAmount) {
    companion object {
        val ZERO = RenderedAmountAndTime(Duration.ZERO, RenderedAmount(0, 0, 0))
    }

    operator fun plus(other: RenderedAmountAndTime): RenderedAmountAndTime {
        return RenderedAmountAndTime(frameTime + other.frameTime, amounts + other.amounts)
    }
}
