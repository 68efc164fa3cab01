/*
 * Per-pass draw counts; plus adds field by field, so pass amounts sum into frame totals.
 */
package fenrador.renderer.core

data class RenderedAmount(val vertices:Int, val elements:Int, val batches:Int) {
    operator fun plus(other:RenderedAmount):RenderedAmount {
        return RenderedAmount(vertices + other.vertices, elements + other.elements, batches + other.batches)
    }
}
