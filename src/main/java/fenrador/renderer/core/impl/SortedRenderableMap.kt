/*
 * Maps each renderable group to its provider entry and, for a given pass, returns the provider
 * lists of the matching groups in draw order. A group gets an entry on first use through add or
 * getGroupSize, and the entry is dropped when a remove empties it. clear and dispose drop every
 * entry.
 */
package fenrador.renderer.core.impl

import fenrador.misc.Disposable
import fenrador.renderer.core.RenderableGroup
import fenrador.renderer.core.RenderableMap
import com.badlogic.gdx.graphics.g3d.RenderableProvider

class SortedRenderableMap : Disposable, RenderableMap {
	private val entries = mutableMapOf<RenderableGroup, RenderableGroupEntry>()

	override fun clear() {
		entries.clear()
	}

	/**
	 * Depth passes keep groups that cast shadows, and other passes keep groups that render color;
	 * the filtered map is then re-keyed with compareGroups, so the list order follows the group
	 * order.
	 */
	fun groups(isDepthPass: Boolean): List<List<RenderableProvider>> {
		return entries
			.filter { if (isDepthPass) it.key.castShadow else it.key.renderColor }
			.toSortedMap { a, b -> compareGroups(a, b) }
			.values
			.map { it.calculateRenderableProviders() }
	}

	private fun compareGroups(A: RenderableGroup, B: RenderableGroup): Int {
		// Higher priority sorts first; at equal priority, color groups come before non-color ones,
		// then shadow casters, then material-sorted groups, before the rest.
		val deltaPriority = B.priority - A.priority
		// Example: A.priority 2 and B.priority 5 give 3, so A sorts after B.
		if (deltaPriority != 0) return deltaPriority

		if (B.renderColor != A.renderColor) {
			return if (B.renderColor) {
				1
			} else {
				-1
			}
		}

		if (B.castShadow != A.castShadow) {
			return if (B.castShadow) {
				1
			} else {
				-1
			}
		}
		return B.sortByMaterial.compareTo(A.sortByMaterial)
	}

	fun getGroupSize(group: RenderableGroup): Int {
		// Creates an empty entry for an unknown group, so that group then appears in groups() with
		// an empty list.
		return getGroupEntry(group).size
	}

	private fun getGroupEntry(group: RenderableGroup): RenderableGroupEntry {
		return entries.getOrPut(group) { RenderableGroupEntry() }
	}

	override fun add(instance: RenderableProvider, group: RenderableGroup) {
		val entry = getGroupEntry(group)
		entry.add(instance)
	}

	override fun remove(instance: RenderableProvider, group: RenderableGroup) {
		val entry = getGroupEntry(group)
		entry.remove(instance)
		if (entry.size == 0) {
			entries.remove(group)
		}
	}

	override fun dispose() {
		clear()
	}
}
