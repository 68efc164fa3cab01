/*
 * Checks that LightHelperRender draws the first directional light's ray only while a
 * LightComponent keeps that light in the environment. It compares one pixel's red channel, which
 * is 0 in the clear colour, and the manager's sorted groups at each stage. Each frame replaces the
 * previous helper, and every replaced helper mesh is freed.
 */
package fenrador.renderer.light

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.math.vector.Vector3d
import fenrador.renderer.RenderManager
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class LightHelperRenderTest {
	@Test
	fun drawsTheRayOfTheFirstDirectionalLightWhileALightComponentLives() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		watcher.resize(Gl.SIZE, Gl.SIZE)
		// Looks at the light's plane y = 0 from the front.
		manager.camera.position.set(-35f, -150f, 37f)
		manager.camera.direction.set(0f, 1f, 0f)
		manager.camera.far = 1000f
		manager.camera.update()
		// No reference is kept; the helper does its work through the manager on each frame.
		LightHelperRender(manager)
		// Red is 0 in the clear colour; the translucent white triangle lifts it.
		val triangleRed = { Gl.pixel(56, 56).r }

		watcher.render()
		assertEquals(0f, triangleRed())
		assertEquals(emptyList<Any>(), manager.sortedCollection.groups(false))
		// Mesh count before any helper exists, used for the final leak check.
		val meshes = Mesh.getManagedStatus()

		val component = LightComponent(manager.environment, Vector3d(1.0, 0.0, -1.0))
		val lights = (manager.environment.get(DirectionalLightsAttribute.Type) as DirectionalLightsAttribute).lights
		// The component adds exactly one light, white.
		assertEquals(listOf(component.light), lights.toList())
		assertEquals(Color.WHITE, component.light.color)
		watcher.render()
		// A second frame makes sure the first helper has already been replaced once.
		watcher.render()
		// The translucent white triangle lifts red from 0 to about 0.2.
		assertEquals(0.2f, triangleRed(), 0.02f)
		// Each frame's helper replaces the last one.
		assertEquals(1, manager.sortedCollection.groups(false).single().size)

		component.dispose()
		// Dispose removes the light from the environment.
		assertTrue(lights.isEmpty)
		watcher.render()
		assertEquals(0f, triangleRed())
		assertEquals(emptyList<Any>(), manager.sortedCollection.groups(false))
		// Each replaced helper model was freed, once.
		watcher.render()
		// After one more frame, the last helper is freed too, so the count is back to the start.
		assertEquals(meshes, Mesh.getManagedStatus())
		watcher.dispose()
	}
}
