/*
 * Runs GL tests for RenderManager on the shared test window through Gl.run. Each test builds a PBR
 * manager on a fresh WindowWatcher and drives frames by calling its render directly. The tests
 * then read the centre pixel back, or inspect the manager's sorted groups and its statistic. Every
 * test ends by disposing the watcher.
 */
package fenrador.renderer

import fenrador.Gl
import fenrador.GlExtension
import fenrador.Gl.assertColor
import fenrador.app.window.WindowWatcher
import fenrador.renderer.core.RenderableGroup
import fenrador.renderer.core.RenderedAmount
import fenrador.renderer.misc.SkyBox
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class RenderManagerTest {
	/**
	 * A 2×2×2 box at the origin with a diffuse colour and only position attributes.
	 */
	private fun box(color: Color) = ModelInstance(ModelBuilder().createBox(2f, 2f, 2f, Material(ColorAttribute.createDiffuse(color)), Usage.Position.toLong()))

	private fun pbrManager(watcher: WindowWatcher) = RenderManager.createPBRender(watcher).apply {
		// resize is called directly so the size is set before the first frame. The camera then
		// looks from (3, 3, 3) at the origin with Z up, so the box covers the centre pixel.
		watcher.resize(Gl.SIZE, Gl.SIZE)
		camera.up.set(0f, 0f, 1f)
		camera.position.set(3f, 3f, 3f)
		camera.lookAt(0f, 0f, 0f)
		camera.update()
	}

	@Test
	fun drawsAnAddedBoxUntilItIsRemoved() = Gl.run {
		val watcher = WindowWatcher()
		val manager = pbrManager(watcher)
		val box = box(Color.RED)
		manager.add(box, RenderableGroup(priority = 3))
		watcher.render()
		assertColor(Color.RED, Gl.pixel(Gl.SIZE / 2, Gl.SIZE / 2))

		// The group given here is equal to the one used when the box was added.
		manager.remove(box, RenderableGroup(priority = 3))
		watcher.render()
		// With the box gone, the centre shows the empty-scene colour (0, 0.4, 0.8).
		assertColor(Color(0f, 0.4f, 0.8f, 1f), Gl.pixel(Gl.SIZE / 2, Gl.SIZE / 2))
		watcher.dispose()
	}

	@Test
	fun theDefaultCameraTakesTheWindowSizeAndDisposedPartsStopDrawing() = Gl.run {
		val watcher = WindowWatcher()
		// The size is set before the manager exists. onResize is a StorageSignal, which hands the
		// stored 128×128 to any later listener at once.
		watcher.resize(Gl.SIZE, Gl.SIZE)
		val manager = RenderManager.createPBRender(watcher)
		// The box is moved to (3, 3, -1), away from the origin.
		manager.add(box(Color.RED).apply { transform.setToTranslation(3f, 3f, -1f) })
		// A sky box that is disposed at once must not cover the box in the next frame.
		SkyBox(manager, Cubemap(1, 1, 1, Pixmap.Format.RGBA8888)).dispose()
		watcher.render()
		assertColor(Color.RED, Gl.pixel(Gl.SIZE / 2, Gl.SIZE / 2))

		manager.dispose()
		// Clearing removes the previous frame's red, so red at the centre afterwards could only
		// come from the disposed manager drawing again.
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
		watcher.render()
		assertColor(Color(0f, 0.4f, 0.8f, 1f), Gl.pixel(Gl.SIZE / 2, Gl.SIZE / 2))
		watcher.dispose()
	}

	@Test
	fun groupsComeInPriorityOrderAndTheDepthPassTakesOnlyShadowCasters() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		val low = box(Color.RED)
		val high = box(Color.GREEN)
		val noShadow = box(Color.BLUE)
		val depthOnly = box(Color.WHITE)
		val tiedColor = box(Color.GRAY)
		manager.add(low, RenderableGroup(priority = 1))
		manager.add(high, RenderableGroup(priority = 5))
		manager.add(noShadow, RenderableGroup(castShadow = false, priority = 9))
		manager.add(depthOnly, RenderableGroup(renderColor = false, priority = 1))
		manager.add(tiedColor, RenderableGroup(castShadow = false, priority = 1))

		// groups(false) leaves out the box with renderColor false and orders groups by descending
		// priority. tiedColor has priority 1 like low and comes after it.
		assertEquals(listOf(listOf(noShadow), listOf(high), listOf(low), listOf(tiedColor)), manager.sortedCollection.groups(false))
		// groups(true) drops the two boxes with castShadow false and keeps the depth-only box.
		assertEquals(listOf(listOf(high), listOf(low), listOf(depthOnly)), manager.sortedCollection.groups(true))

		manager.remove(high, RenderableGroup(priority = 5))
		assertEquals(listOf(listOf(low), listOf(depthOnly)), manager.sortedCollection.groups(true))
		manager.add(high, RenderableGroup(priority = 1, sortByMaterial = false))
		// Re-added at priority 1 with sortByMaterial false, high forms its own group placed right
		// after low's.
		assertEquals(listOf(listOf(low), listOf(high), listOf(depthOnly)), manager.sortedCollection.groups(true))
		watcher.dispose()
	}

	@Test
	fun statisticReportsTheLastFrame() = Gl.run {
		val watcher = WindowWatcher()
		val manager = pbrManager(watcher)
		manager.add(box(Color.RED), RenderableGroup(priority = 1))
		manager.add(box(Color.GREEN), RenderableGroup(priority = 2))
		manager.sortedCollection.getGroupSize(RenderableGroup())
		watcher.render()
		// After the first frame the statistic is still zero; the counts appear only after the
		// second frame.
		assertEquals(RenderedAmount(0, 0, 0), manager.statistic.get().amounts)
		watcher.render()
		assertEquals(RenderedAmount(72, 2, 2), manager.statistic.get().amounts)
		watcher.dispose()
	}
}
