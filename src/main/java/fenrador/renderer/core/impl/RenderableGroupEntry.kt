/*
 * Keeps one group's renderable providers in an insertion-ordered set that ignores duplicate adds,
 * and hands out a cached list copy that is rebuilt only after an add or remove has marked it
 * dirty.
 */
package fenrador.renderer.core.impl

import com.badlogic.gdx.graphics.g3d.RenderableProvider

internal class RenderableGroupEntry {
	private val original = mutableSetOf<RenderableProvider>()
	private var sorted = listOf<RenderableProvider>()
	private var dirty: Boolean = false
	val size: Int
		get() = original.size

	fun calculateRenderableProviders(): List<RenderableProvider> {
		if (dirty) {
			sorted = original.toList()
			dirty = false

		}
		return sorted
	}

	fun add(instance: RenderableProvider) {
		original += instance
		dirty = true
	}

	fun remove(instance: RenderableProvider) {
		original -= instance
		dirty = true
	}
}
