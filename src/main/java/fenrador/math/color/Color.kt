/*
 * An integer RGBA colour that converts to doubles in the 0..1 range.
 */
package fenrador.math.color

import fenrador.math.vector.Vector4d

/**
 * RGBA with 0..255 channels.
 */
data class Color(val r: Int, val g: Int, val b: Int, val a: Int = 255) {
	companion object {
		val BLUE = Color(0, 0, 255)
		val BLACK = Color(0, 0, 0)
	}

	fun setAlpha(alpha: Int) = copy(a = alpha)

	/**
	 * Each channel is divided by 255; e.g. BLUE becomes (0.0, 0.0, 1.0, 1.0).
	 */
	fun toColor4d() = Vector4d(r / 255.0, g / 255.0, b / 255.0, a / 255.0)
}
