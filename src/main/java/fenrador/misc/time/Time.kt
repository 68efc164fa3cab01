/*
 * Wall-clock milliseconds since the epoch, from System.currentTimeMillis.
 */
package fenrador.misc.time

fun getTimeMs(): Long = System.currentTimeMillis()
