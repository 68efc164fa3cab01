/*
 * Collects renderable providers and bakes them into one ModelCacheImproved registered with the
 * RenderManager under a single group. Changes only mark the collection dirty. The dirty setter
 * hooks onFrame into renderManager.onUpdate, so several changes within one update cost a single
 * rebuild, after which the hook is disposed.
 */
package fenrador.renderer.core

import fenrador.misc.DisposableHolder
import fenrador.misc.disposeAll
import fenrador.renderer.RenderManager
import fenrador.signals.then
import com.badlogic.gdx.graphics.g3d.RenderableProvider

class CachedSceneCollection(val renderManager: RenderManager, val group:RenderableGroup = RenderableGroup()) : DisposableHolder(), RenderableMap {
    private val cache = ModelCacheImproved()
    private var dirty = false
        /**
         * Only a change of value acts: false to true registers onFrame on onUpdate bound to
         * components, and true to false disposes components.
         */
        private set(value) {
            if (field != value) {
                field = value

                if (value) {
                    renderManager.onUpdate.then(components) {
                        onFrame()
                    }
                } else {
                    components.disposeAll()
                }
            }
        }

    private val instances = mutableListOf<RenderableProvider>()

    override fun dispose() {
        super.dispose()
        instances.clear()
        renderManager.remove(cache, group)
    }

    override fun clear() {
        instances.clear()
        dirty = true
    }

    override fun add(instance: RenderableProvider, group: RenderableGroup) {
        instances.add(instance)
        dirty = true
    }

    override fun remove(instance: RenderableProvider, group: RenderableGroup) {
        instances.remove(instance)
        dirty = true
    }

    private fun onFrame() {
        if (!dirty) return

        rebuild()
        dirty = false
    }

    /**
     * An empty list unregisters the cache instead of baking nothing; otherwise the cache is
     * re-added and refilled from every current instance between begin and end.
     */
    private fun rebuild() {
        if (instances.isEmpty()) {
            renderManager.remove(cache, group)
        } else {
            renderManager.add(cache, group)

            cache.begin()
            cache.add(instances)
            cache.end()
        }
    }
}
