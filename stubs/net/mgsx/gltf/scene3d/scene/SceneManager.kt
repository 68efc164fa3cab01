// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.scene

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.utils.Disposable

/** Holds the shared environment and keeps the current camera sized to the viewport. */
class SceneManager : Disposable {
	val environment = Environment()
	private var viewportWidth = 0f
	private var viewportHeight = 0f

	/** A newly assigned camera gets the last size given to [updateViewport]. */
	var camera: Camera? = null
		set(value) {
			if (value !== field && value != null && viewportWidth > 0f && viewportHeight > 0f) {
				value.viewportWidth = viewportWidth
				value.viewportHeight = viewportHeight
			}
			field = value
		}

	fun update(delta: Float) {
		camera?.update()
	}

	fun updateViewport(width: Float, height: Float) {
		viewportWidth = width
		viewportHeight = height
		camera?.let {
			it.viewportWidth = width
			it.viewportHeight = height
		}
	}

	/** Owns no GL resources: the caller keeps ownership of everything set on the environment. */
	override fun dispose() {}
}
