package fenrador.misc

fun MutableCollection<Disposable>.disposeAll() {
	toList().forEach { it.dispose() }
	clear()
}

fun max(a: Int, b: Int): Int = if (a > b) a else b

fun max(a: Double, b: Double): Double = if (a > b) a else b

fun min(values: IntArray): Int = values.reduce { a, b -> if (a < b) a else b }

fun clamp(value: Double, min: Double, max: Double): Double = if (value < min) min else if (value > max) max else value

/**
 * A fold whose operation takes the element first and the accumulated value second.
 */
fun <T, R> Iterable<T>.collapse(initial: R, operation: (next: T, sum: R) -> R): R {
	var sum = initial
	forEach { sum = operation(it, sum) }
	return sum
}

/**
 * Left-pads the number with fill up to length characters; longer numbers are kept whole.
 */
fun toString(value: Int, length: Int, fill: Char): String = value.toString().padStart(length, fill)
