// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.scene

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.environment.BaseLight
import com.badlogic.gdx.graphics.g3d.model.Node
import com.badlogic.gdx.utils.Disposable
import com.badlogic.gdx.utils.ObjectMap

/** One glTF scene as a libGDX model, with the nodes that carry cameras and lights. */
class SceneModel(val name: String?, val model: Model) {
	val cameras = ObjectMap<Node, Camera>()
	val lights = ObjectMap<Node, BaseLight<*>>()
}

/** What GLTFLoader returns; disposing it disposes the model's meshes. */
class SceneAsset(val scene: SceneModel) : Disposable {
	override fun dispose() {
		scene.model.dispose()
	}
}
