package fenrador.renderer.core

import kotlin.time.Duration

/**
 * One pass's drawn amounts and the time it took; frame totals are sums of these.
 */
data class RenderedAmountAndTime(val frameTime: Duration, val amounts: RenderedAmount) {
    companion object {
        val ZERO = RenderedAmountAndTime(Duration.ZERO, RenderedAmount(0, 0, 0))
    }

    operator fun plus(other: RenderedAmountAndTime): RenderedAmountAndTime {
        return RenderedAmountAndTime(frameTime + other.frameTime, amounts + other.amounts)
    }
}
