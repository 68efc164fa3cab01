/*
 * Adds a SceneSkybox built from the given cubemap to the RenderManager. On each onUpdate signal it
 * updates the skybox with the manager's camera. dispose removes the skybox, then frees both it and
 * the cubemap, so SkyBox owns that cubemap.
 */
package fenrador.renderer.misc

import fenrador.misc.DisposableHolder
import fenrador.renderer.RenderManager
import fenrador.renderer.core.RenderableGroup
import fenrador.signals.then
import com.badlogic.gdx.graphics.Cubemap
import net.mgsx.gltf.scene3d.scene.SceneSkybox

class SkyBox(private val renderManager: RenderManager, private val environmentCubeMap: Cubemap) : DisposableHolder() {
	private val skyBox = SceneSkybox(environmentCubeMap)

	init {
		renderManager.add(skyBox, RenderableGroup(true, false, 16))
		renderManager.onUpdate.then(components) {
			skyBox.update(renderManager.camera, it.toFloat())
		}
	}

	override fun dispose() {
		renderManager.remove(skyBox, RenderableGroup(true, false, 16))
		skyBox.dispose()
		environmentCubeMap.dispose()
		super.dispose()
	}

}
