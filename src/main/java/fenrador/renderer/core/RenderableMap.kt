/*
 * Adds and removes renderable providers under a group, which defaults to a default-built
 * RenderableGroup.
 */
package fenrador.renderer.core

import com.badlogic.gdx.graphics.g3d.RenderableProvider

interface RenderableMap {
	fun clear()

	fun add(instance: RenderableProvider, group: RenderableGroup = RenderableGroup())

	fun remove(instance: RenderableProvider, group: RenderableGroup = RenderableGroup())
}
