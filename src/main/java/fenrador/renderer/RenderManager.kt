/*
 * Owns the frame loop for 3D drawing by hooking into the window watcher's signals. Each update
 * starts a new statistics frame and advances the scene manager with the current camera. Each
 * render clears the buffers and draws every stored renderable group through the main shader batch,
 * then records the count and time in `statistic`. Renderables are added and removed through the
 * `RenderableMap` methods, and the same collection is drawn again by `renderDepth` with the shadow
 * batch. The scene manager's environment is shared by both passes.
 */
package fenrador.renderer

import fenrador.app.window.WindowWatcher
import fenrador.math.vector.Vector4d
import fenrador.misc.DisposableHolder
import fenrador.renderer.core.DepthRenderPassAttribute
import fenrador.renderer.core.DummyRenderableSorter
import fenrador.renderer.core.MaterialRenderableSorter
import fenrador.renderer.core.ModelBatchExt
import fenrador.renderer.core.RenderableGroup
import fenrador.renderer.core.RenderableMap
import fenrador.renderer.core.RenderedAmount
import fenrador.renderer.core.RenderedAmountAndTime
import fenrador.renderer.core.RenderedStatistic
import fenrador.renderer.core.impl.SortedRenderableMap
import fenrador.renderer.simple.SimpleShaderProvider
import fenrador.signals.then
import fenrador.signals.concrete.EmptyPromise
import fenrador.signals.concrete.Promise

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider
import com.badlogic.gdx.math.Vector3

import kotlin.time.measureTimedValue

import net.mgsx.gltf.scene3d.scene.SceneManager
import net.mgsx.gltf.scene3d.shaders.PBRCommon
import net.mgsx.gltf.scene3d.shaders.PBRShaderProvider

/**
 * `needClearColor` and `clearColor` are read on every `clear` call, so changing them takes effect
 * on the next frame.
 */
class RenderManager(
	val watcher: WindowWatcher,
	var needClearColor: Boolean,
	var clearColor: Vector4d,
	val mainShaderProvider: ShaderProvider,
	val shadowShaderProvider: ShaderProvider,
) : DisposableHolder(), RenderableMap {
	companion object {
		/**
		 * Uses the glTF PBR default providers, with a separate depth provider for the shadow pass;
		 * the default clear colour is RGBA (0, 0.4, 0.8, 1).
		 */
		fun createPBRender(watcher: WindowWatcher, clearColor: Vector4d = Vector4d(0.0, 0.4, 0.8, 1.0)): RenderManager {
			val mainShaderProvider = PBRShaderProvider.createDefault(PBRShaderProvider.createDefaultConfig())
			val shadowShaderProvider = PBRShaderProvider.createDefaultDepth(PBRShaderProvider.createDefaultDepthConfig())
			return RenderManager(watcher, true, clearColor, mainShaderProvider, shadowShaderProvider)
		}

		fun createSimpleRender(watcher: WindowWatcher, clearColor: Vector4d = Vector4d(0.0, 0.4, 0.8, 1.0)): RenderManager {
			val mainShaderProvider = SimpleShaderProvider()
			// One provider instance serves both the main and the depth batch.
			val shadowShaderProvider = mainShaderProvider
			return RenderManager(watcher, true, clearColor, mainShaderProvider, shadowShaderProvider)
		}
	}

	val sortedCollection = SortedRenderableMap()
	/**
	 * Starts at (-1, -1, 1) looking along (2, 2, -1) with Z as up; the variable can be replaced,
	 * and `update` hands the new camera to the scene manager on the next frame.
	 */
	var camera: Camera = PerspectiveCamera().apply {
		this.position.set(Vector3(-1f, -1f, 1f))
		this.direction.set(Vector3(2f, 2f, -1f))
		this.up.set(Vector3(0f, 0f, 1f))
	}
	val statistic = RenderedStatistic()
	val sceneManager = SceneManager()
	val environment: Environment = sceneManager.environment
	/**
	 * The main batch sorts renderables by material, while the depth batch uses the dummy sorter.
	 */
	val modelMainBatch = ModelBatchExt(mainShaderProvider, MaterialRenderableSorter())
	val modelShadowBatch = ModelBatchExt(shadowShaderProvider, DummyRenderableSorter())

	/**
	 * Exposes the watcher's signals so other code can subscribe through this manager.
	 */
	val onUpdate: Promise<Double> = watcher.onUpdate
	val onPreRender: EmptyPromise = watcher.onPreRender

	init {
		// Computes the camera matrices once now; the resize listener below gets the window's current
		// size at once, so the first update sizes the camera even if no later resize arrives.
		updateCameras()

		watcher.onUpdate.then(components) {
			update()
		}
		watcher.onRender.then(components) {
			statistic.append(render())
		}
		watcher.onResize.then(components) {
			resize(it.x, it.y)
		}
		watcher.onExit.then(components) {
			dispose()
		}
	}

	override fun dispose() {
		modelMainBatch.dispose()
		modelShadowBatch.dispose()
		sceneManager.dispose()
		super.dispose()
	}

	private fun update() {
		statistic.nextFrame()
		val tick = Gdx.graphics.deltaTime
		// Reassigned every frame so the scene manager always follows the current `camera`
		// variable.
		sceneManager.camera = camera
		sceneManager.update(tick)
	}

	fun clear(forceClearColor:Boolean) {
		// The mask always includes the depth bit; for example, with `needClearColor` false and no
		// force, only depth (plus coverage when the buffer format uses coverage sampling) is
		// cleared, though the clear colour is still set.
		val coverageSamplingAttribute = if (Gdx.graphics.bufferFormat.coverageSampling) {
			GL20.GL_COVERAGE_BUFFER_BIT_NV
		} else {
			0
		}
		val color = if (needClearColor || forceClearColor) {
			GL20.GL_COLOR_BUFFER_BIT
		} else {
			0
		}

		Gdx.gl.glClearColor(
			clearColor.x.toFloat(),
			clearColor.y.toFloat(),
			clearColor.z.toFloat(),
			clearColor.w.toFloat(),
		)
		Gdx.gl.glClear(color or GL20.GL_DEPTH_BUFFER_BIT or coverageSamplingAttribute)
	}

	private fun render(): RenderedAmountAndTime {
		// The measured duration covers the clear as well as the drawing.
		val time = measureTimedValue {
			clear(false)

			PBRCommon.enableSeamlessCubemaps()

			renderScene(modelMainBatch, camera, sortedCollection.groups(false))
		}
		return RenderedAmountAndTime(time.duration, time.value)
	}

	override fun clear() {
		sortedCollection.clear()
	}

	override fun add(instance: RenderableProvider, group: RenderableGroup) {
		sortedCollection.add(instance, group)
	}

	override fun remove(instance: RenderableProvider, group: RenderableGroup) {
		sortedCollection.remove(instance, group)
	}


	fun renderDepth(camera: Camera?): RenderedAmount {
		val correctCamera = camera ?: this.camera

		// The depth attribute is set only for this pass and removed afterwards, so the main render
		// sees an environment without it; a null camera falls back to the main camera.
		environment.set(DepthRenderPassAttribute())
		val statistic = renderScene(modelShadowBatch, correctCamera, sortedCollection.groups(true))
		environment.remove(DepthRenderPassAttribute.ID)
		return statistic
	}

	private fun renderScene(
		batch: ModelBatchExt,
		camera: Camera,
		groups: List<List<RenderableProvider>>,
	): RenderedAmount {
		var statistic = RenderedAmount(0, 0, 0)

		// Each group gets its own begin/end on the batch, and the batch statistic is added after
		// each end, so the total sums all groups.
		groups.forEach {
			batch.begin(camera)
			it.forEach {
				batch.renderOptionalEnvironment(it, environment)
			}
			batch.end()
			statistic += batch.statistic
		}
		return statistic
	}

	private fun updateCameras() {
		camera.update()
	}

	private fun resize(width: Int, height: Int) {
		// Camera matrices are recomputed after the viewport changes so the projection matches the
		// new size.
		sceneManager.updateViewport(width.toFloat(), height.toFloat())
		updateCameras()
	}
}
