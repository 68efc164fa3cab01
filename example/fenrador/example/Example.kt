package fenrador.example

import fenrador.app.window.WindowWatcher
import fenrador.math.vector.Vector3d
import fenrador.renderer.RenderManager
import fenrador.renderer.SceneEnvironment
import fenrador.renderer.light.LightComponent
import fenrador.renderer.loader.gltf.GLTFLoaderExt
import fenrador.renderer.shadow.PlaneShadowAdapter
import fenrador.signals.concrete.Slot
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder

/**
 * Shows the glTF file named by the first argument (a path relative to the working folder), or a
 * box on a ground plane, lit and shadowed, with an orbital camera: drag to turn, scroll to zoom.
 */
fun main(args: Array<String>) {
	val watcher = WindowWatcher()
	var setup: Slot? = null
	// The scene needs the GL context, so it is built on the first frame.
	setup = watcher.onUpdate.then {
		setup?.dispose()
		createScene(watcher, args.firstOrNull())
	}
	Lwjgl3Application(watcher, Lwjgl3ApplicationConfiguration().apply {
		setTitle("fenrador renderer example")
		setWindowedMode(800, 600)
		setOpenGLEmulation(Lwjgl3ApplicationConfiguration.GLEmulation.GL30, 3, 3)
	})
}

private fun createScene(watcher: WindowWatcher, gltfPath: String?) {
	val renderManager = RenderManager.createSimpleRender(watcher)
	SceneEnvironment.default(renderManager)

	val lightDirection = Vector3d(-0.4, 1.0, -1.5)
	LightComponent(renderManager.environment, lightDirection)
	val shadow = SceneEnvironment.shadow(renderManager)
	shadow.light.setDirection(lightDirection.x.toFloat(), lightDirection.y.toFloat(), lightDirection.z.toFloat())
	PlaneShadowAdapter(renderManager, shadow, shadow.light)

	if (gltfPath != null) {
		renderManager.add(ModelInstance(GLTFLoaderExt.loadModel(gltfPath)))
	} else {
		val attributes = (Usage.Position or Usage.Normal).toLong()
		val builder = ModelBuilder()
		val box = builder.createBox(2f, 2f, 2f, Material(ColorAttribute.createDiffuse(Color.ROYAL)), attributes)
		val ground = builder.createBox(20f, 20f, 0.2f, Material(ColorAttribute.createDiffuse(Color.GRAY)), attributes)
		renderManager.add(ModelInstance(box, 0f, 0f, 1f))
		renderManager.add(ModelInstance(ground, 0f, 0f, -0.1f))
	}
}
