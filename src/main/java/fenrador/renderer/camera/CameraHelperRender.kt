/*
 * Draws the camera's orientation as a debug model rebuilt on every update: a red line along the
 * view direction and a blue line along the up vector, both starting at the camera position and
 * multiplied by scale. The render manager holds only one instance at a time. The previous instance
 * is removed and its model disposed before the next one is added.
 */
package fenrador.renderer.camera

import fenrador.gdx.geometry.plus
import fenrador.gdx.geometry.times
import fenrador.gdx.graphics.GeometryBuilder
import fenrador.gdx.graphics.addLine
import fenrador.math.geometry.Line
import fenrador.misc.DisposableHolder
import fenrador.renderer.RenderManager
import fenrador.signals.then
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder

/**
 * 	Needs for debugging views
 */
class CameraHelperRender(val renderManager: RenderManager, val camera: Camera, val scale: Float = 100f) : DisposableHolder() {
	/**
	 * This is the instance added on the last update, and it owns its Model, so both are disposed
	 * together.
	 */
	private var lastInstance: ModelInstance? = null

	init {
		renderManager.onUpdate.then(components) {
			// Rebuilding is skipped once disposed, so no new instance outlives dispose().
			if (isDisposed) return@then
			lastInstance?.let {
				renderManager.remove(it)
				it.model.dispose()
			}

			val cameraDebugModel = GeometryBuilder.build( null, null, GeometryBuilder.GeometryType.LINES, GeometryBuilder.defaultVertexAttributes) {
				addLine(Line(MeshPartBuilder.VertexInfo().apply { setPos(camera.position); setCol(Color.RED) }, MeshPartBuilder.VertexInfo().apply { setPos(camera.position + camera.direction * scale); setCol(Color.RED) }))
				addLine(Line(MeshPartBuilder.VertexInfo().apply { setPos(camera.position); setCol(Color.BLUE) }, MeshPartBuilder.VertexInfo().apply { setPos(camera.position + camera.up * scale); setCol(Color.BLUE) }))
			}

			ModelInstance(cameraDebugModel).also {
				renderManager.add(it)
				lastInstance = it
			}
		}
	}


	override fun dispose() {
		lastInstance?.let {
			renderManager.remove(it)
			it.model.dispose()
			lastInstance = null
		}
		super.dispose()
	}
}
