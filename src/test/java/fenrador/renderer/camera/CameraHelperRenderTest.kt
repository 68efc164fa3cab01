package fenrador.renderer.camera

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.renderer.RenderManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.Pixmap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class CameraHelperRenderTest {
	/** The x of each pixel of the frame whose colour is near [color]. */
	private fun columnsOf(color: Color): List<Int> {
		val pixmap = Pixmap.createFromFrameBuffer(0, 0, Gl.SIZE, Gl.SIZE)
		val pixel = Color()
		return (0 until Gl.SIZE * Gl.SIZE).filter {
			pixel.set(pixmap.getPixel(it % Gl.SIZE, it / Gl.SIZE))
			pixel.r - color.r in -0.1f..0.1f && pixel.g - color.g in -0.1f..0.1f && pixel.b - color.b in -0.1f..0.1f
		}.map { it % Gl.SIZE }.also { pixmap.dispose() }
	}

	@Test
	fun drawsTheDirectionAndUpOfACameraEachFrameUntilDisposed() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		watcher.resize(Gl.SIZE, Gl.SIZE)
		manager.camera.position.set(50f, -200f, 50f)
		manager.camera.direction.set(0f, 1f, 0f)
		manager.camera.far = 1000f
		manager.camera.update()
		val watched = PerspectiveCamera().apply { direction.set(1f, 0f, 0f); up.set(0f, 0f, 1f) }
		val meshes = Mesh.getManagedStatus()
		val helper = CameraHelperRender(manager, watched)

		watcher.render()
		watcher.render()
		// Seen from the front: direction runs right from the camera, up runs upwards in one column.
		val red = columnsOf(Color.RED)
		val blue = columnsOf(Color.BLUE)
		assertTrue(red.size > 30 && red.min() >= blue.min(), "red $red blue $blue")
		assertTrue(blue.size > 30 && blue.max() - blue.min() <= 1, "blue $blue")

		watched.direction.set(-1f, 0f, 0f)
		watcher.render()
		assertTrue(columnsOf(Color.RED).max() <= blue.max())
		assertEquals(1, manager.sortedCollection.groups(false).single().size)

		helper.dispose()
		// A second dispose is absorbed: the freed model is not freed again.
		helper.dispose()
		watcher.render()
		assertEquals(emptyList<Int>(), columnsOf(Color.RED) + columnsOf(Color.BLUE))
		// Every helper model, the last one too, was freed.
		assertEquals(meshes, Mesh.getManagedStatus())
		watcher.dispose()
	}
}
