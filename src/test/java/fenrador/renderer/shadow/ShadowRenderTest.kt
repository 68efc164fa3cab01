/*
 * Renders a white 10×10 plane at z = 0 under a red 2×2×2 box, lit by a shadow-casting light at 45°
 * along +x, and reads single red channels from the frame. The first test checks that the shadow
 * appears or vanishes as the caster and receiver attributes, the active flag and disposal change.
 * The second test checks that PlaneShadowAdapter moves the shadow camera onto the point the view
 * looks at and sizes its range from the camera's height.
 */
package fenrador.renderer.shadow

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.renderer.RenderManager
import fenrador.renderer.SceneEnvironment
import fenrador.renderer.core.RenderedAmount
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.Vector3
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class ShadowRenderTest {
	/** A manager whose camera at (x, 0, 10) looks straight down, with a shadow whose light falls along +x. */
	private fun shadowedScene(watcher: WindowWatcher, x: Float) = RenderManager.createSimpleRender(watcher).let { manager ->
		watcher.resize(Gl.SIZE, Gl.SIZE)
		manager.camera.position.set(x, 0f, 10f)
		manager.camera.direction.set(0f, 0f, -1f)
		manager.camera.up.set(0f, 1f, 0f)
		manager.camera.update()
		manager.environment.set(ColorAttribute.createAmbientLight(0.2f, 0.2f, 0.2f, 1f))
		// The direction (1, 0, -1) meets the plane's +z normal at 45°, which gives the 0.7071
		// factor used below.
		manager to SceneEnvironment.shadow(manager).apply { light.set(Color.WHITE, 1f, 0f, -1f) }
	}

	@Test
	fun aBoxShadowsThePlaneUnlessCastingReceivingOrTheShadowIsOff() = Gl.run {
		val watcher = WindowWatcher()
		val (manager, shadow) = shadowedScene(watcher, 0f)
		val attributes = (Usage.Position or Usage.Normal).toLong()
		val plane = ModelInstance(ModelBuilder().createRect(-5f, -5f, 0f, 5f, -5f, 0f, 5f, 5f, 0f, -5f, 5f, 0f, 0f, 0f, 1f, Material(ColorAttribute.createDiffuse(Color.WHITE)), attributes))
		val box = ModelInstance(ModelBuilder().createBox(2f, 2f, 2f, Material(ColorAttribute.createDiffuse(Color.RED)), attributes))
		// Centred at z = 2, the box spans z = 1..3, so along the light its corners (x -1, z 1) and
		// (x 1, z 3) land at x = 0 and x = 4.
		box.transform.setToTranslation(0f, 0f, 2f)
		manager.add(plane)
		manager.add(box)
		// The shadow falls on x = 0..4 of the plane; the box hides x = -1..1 from the camera
		fun shadowAndLit(): Pair<Float, Float> {
			watcher.render()
			return Gl.pixel(88, 64).r to Gl.pixel(40, 64).r
		}
		// Ambient 0.2 plus 1 × cos 45° from the white light; a shadowed spot keeps only the 0.2.
		val unshadowed = 0.2f + 0.7071f
		assertEquals(0.2f, shadowAndLit().first, 0.02f)
		assertEquals(unshadowed, shadowAndLit().second, 0.02f)

		box.materials[0].set(ShadowAttribute(ShadowAttribute.CASTER, false))
		assertEquals(unshadowed, shadowAndLit().first, 0.02f)
		box.materials[0].remove(ShadowAttribute.CASTER)
		plane.materials[0].set(ShadowAttribute(ShadowAttribute.RECEIVER, false))
		assertEquals(unshadowed, shadowAndLit().first, 0.02f)
		plane.materials[0].remove(ShadowAttribute.RECEIVER)
		assertEquals(0.2f, shadowAndLit().first, 0.02f)
		shadow.setActive(false)
		assertEquals(unshadowed, shadowAndLit().first, 0.02f)
		shadow.setActive(true)
		// (2, 0, -2) is the same direction as before, so the shadow must land in the same place
		// again.
		shadow.light.setDirection(2f, 0f, -2f)
		assertEquals(0.2f, shadowAndLit().first, 0.02f)

		// Disposed: its light and depth map leave the environment and no depth pass runs again
		shadow.dispose()
		shadow.settings = shadow.settings.copy(viewRange = 50f)
		manager.environment.add(DirectionalLightEx().apply { intensity = 0.5f; set(Color.WHITE, 1f, 0f, -1f) })
		// Only the new half-strength light shines now: 0.2 + 0.5 × 0.7071 ≈ 0.55, even at the spot
		// the disposed shadow used to darken.
		assertEquals(0.2f + 0.5f * 0.7071f, shadowAndLit().first, 0.02f)
		watcher.render()
		assertEquals(RenderedAmount(42, 2, 1), manager.statistic.get().amounts)
		watcher.dispose()
	}

	@Test
	fun planeShadowAdapterCentresTheShadowWhereTheViewMeetsTheGround() = Gl.run {
		val watcher = WindowWatcher()
		val (manager, shadow) = shadowedScene(watcher, 5f)
		PlaneShadowAdapter(manager, shadow, shadow.light)
		watcher.render()
		watcher.render()
		// prj carries the world point through the shadow camera into normalized device
		// coordinates, where (0, 0) is the middle of the map; the camera at (5, 0, 10) looks
		// straight down onto (5, 0, 0).
		val centre = Vector3(5f, 0f, 0f).prj(shadow.camera.combined)
		assertEquals(0f, centre.x, 1e-3f)
		assertEquals(0f, centre.y, 1e-3f)
		// 10 from the ground, straight above: 10 * 2.1
		assertEquals(21f, shadow.settings.viewRange, 0.01f)
		watcher.dispose()
	}
}
