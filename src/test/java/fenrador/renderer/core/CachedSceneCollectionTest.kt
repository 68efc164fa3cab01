/*
 * Checks CachedSceneCollection: adds and removes are only collected, and the cache is built on the
 * next frame and reused after that. Clearing removes its group from the manager's sorted
 * collection, so the clear colour shows again. A second test checks that ModelCacheImproved drops
 * mesh parts with no vertices.
 */
package fenrador.renderer.core

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.renderer.RenderManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.Pool
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class CachedSceneCollectionTest {
	@Test
	fun drawsAfterTheNextFrameRebuildsOnceAndLeavesTheRenderWhenEmpty() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher).apply {
			watcher.resize(Gl.SIZE, Gl.SIZE)
			camera.up.set(0f, 0f, 1f)
			camera.position.set(3f, 3f, 3f)
			camera.lookAt(0f, 0f, 0f)
			camera.update()
		}
		// Counts how many times providers are asked for renderables, which is how often the cache
		// is rebuilt.
		var built = 0
		// Wraps a 2-unit box in a provider that bumps built on every pull.
		fun box(color: Color) = ModelInstance(ModelBuilder().createBox(2f, 2f, 2f, Material(ColorAttribute.createDiffuse(color)), Usage.Position.toLong())).let { box ->
			RenderableProvider { renderables, pool -> built++; box.getRenderables(renderables, pool) }
		}
		val collection = CachedSceneCollection(manager)
		val removed = box(Color.GREEN)
		collection.add(removed, RenderableGroup())
		collection.add(box(Color.RED), RenderableGroup())
		// The green box is removed before any frame, so it is never built or drawn.
		collection.remove(removed, RenderableGroup())
		// Before the first frame, nothing has reached the manager yet.
		assertTrue(manager.sortedCollection.groups(false).isEmpty())
		watcher.render()
		watcher.render()
		// Two frames but one pull: the second frame reuses the cached renderables.
		assertEquals(1, built)
		// Only the red box remains, and it covers the centre pixel.
		assertEquals(Color.RED, Gl.pixel(Gl.SIZE / 2, Gl.SIZE / 2))

		collection.clear()
		watcher.render()
		assertTrue(manager.sortedCollection.groups(false).isEmpty())
		// Compared as packed int bits, so the clear colour must match exactly.
		assertEquals(Color(0f, 0.4f, 0.8f, 1f).toIntBits(), Gl.pixel(Gl.SIZE / 2, Gl.SIZE / 2).toIntBits())
		watcher.dispose()
	}

	@Test
	fun modelCacheImprovedSkipsMeshesWithoutVertices() = Gl.run {
		// Room for 3 vertices, but none are ever set.
		val empty = Mesh(true, 3, 0, VertexAttribute.Position())
		// Yields one part with offset 0 and count 0 on the empty mesh.
		val provider = RenderableProvider { renderables, pool ->
			renderables.add(pool.obtain().apply { material = Material(); meshPart.set("", empty, 0, 0, GL20.GL_TRIANGLES) })
		}
		val pool = object : Pool<Renderable>() { override fun newObject() = Renderable() }
		val found = Array<Renderable>()
		// begin, add and end build the cache; getRenderables then returns nothing for the empty
		// part.
		ModelCacheImproved().apply { begin(); add(provider); end() }.getRenderables(found, pool)
		assertEquals(0, found.size)
	}
}
