/*
 * Tests the billboard renderer by drawing real GL frames and reading pixels back near the window
 * centre c. Every test except the last goes through scene, which sets up the window and camera,
 * registers one BillboardRenderer with the manager, runs the test body and then disposes the
 * watcher. Each step adds or clears billboards, calls render and compares pixels with a small
 * tolerance. Further tests check shading chosen by material attributes, the shadow depth pass read
 * back from its depth texture, and that both billboard shaders compile under every define
 * combination.
 */
package fenrador.renderer.billboard

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.file.FileReference
import fenrador.math.axis_aligned.Box2d
import fenrador.math.vector.Vector2d
import fenrador.math.vector.Vector2f
import fenrador.math.vector.Vector2i
import fenrador.math.vector.Vector3d
import fenrador.renderer.RenderManager
import fenrador.renderer.core.DebugModeAttribute
import fenrador.renderer.shader.ShaderBuilder
import fenrador.renderer.shadow.DiscardAlphaTestAttribute
import fenrador.renderer.shadow.ShadowRender
import fenrador.renderer.shadow.ShadowRenderSettings
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11

/**
 * The camera looks at the origin from (3, 3, 3): a 1 x 2 billboard there covers about 9 pixels
 * either side of the window's centre and 18 above and below it.
 */
@ExtendWith(GlExtension::class)
class BillboardRendererTest {
	/**
	 * Centre pixel of the square window; every probed pixel is an offset from it.
	 */
	private val c = Gl.SIZE / 2
	/**
	 * Clear colour, expected wherever no billboard covers the pixel.
	 */
	private val sky = Color(0f, 0.4f, 0.8f, 1f)
	/**
	 * UV box spanning the whole texture, 0..1 on both axes.
	 */
	private val full = Box2d(Vector2d(0.0, 0.0), Vector2d(1.0, 1.0))
	/**
	 * Passed both as the billboard position and as the last argument of addBillboard.
	 */
	private val zero = Vector3d(0.0, 0.0, 0.0)

	/** Texels given row by row from the top, as RGBA8888. */
	private fun texture(width: Int, vararg texels: Int) = Texture(Pixmap(width, texels.size / width, Pixmap.Format.RGBA8888).apply {
		// Texel i goes to column i % width and row i / width; with width 2, texel 3 lands at (1,
		// 1). The height is texels.size / width, so any trailing texels short of a full row are
		// dropped.
		texels.forEachIndexed { i, texel -> drawPixel(i % width, i / width, texel) }
	})

	/**
	 * The resize comes before the camera setup, so the viewport matches Gl.SIZE. The renderer must
	 * be added to the manager before render is called, or nothing is drawn. The watcher is
	 * disposed only after block returns.
	 */
	private fun scene(block: (WindowWatcher, RenderManager, BillboardRenderer) -> Unit) = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		watcher.resize(Gl.SIZE, Gl.SIZE)
		manager.camera.position.set(3f, 3f, 3f)
		manager.camera.lookAt(0f, 0f, 0f)
		manager.camera.update()
		val billboards = BillboardRenderer()
		manager.add(billboards)
		block(watcher, manager, billboards)
		watcher.dispose()
	}

	/**
	 * Allows 0.03 per channel, and prefixes the failure message with the probed coordinates.
	 */
	private fun assertColor(expected: Color, x: Int, y: Int) = Gl.assertColor(expected, Gl.pixel(x, y), 0.03f, "($x, $y): ")

	@Test
	fun quadFacesTheCameraShowingItsUvAreaAndOverflowsIntoASecondBuffer() = scene { watcher, _, billboards ->
		val quadrants = Material(TextureAttribute.createDiffuse(texture(2, 0xff0000ff.toInt(), 0x00ff00ff, 0x0000ffff, 0xffff00ff.toInt())))
		// A 1 x 2 billboard, reaching about 9 pixels either side of c and 18 above and below it.
		billboards.addBillboard(Billboard(quadrants, full, Vector2d(1.0, 2.0)), zero, zero)
		watcher.render()
		// Red is the top-left texel, seen at y = c + 15, so pixel y counts upward.
		assertColor(Color.RED, c - 5, c + 15)
		assertColor(Color.GREEN, c + 5, c + 15)
		assertColor(Color.BLUE, c - 5, c - 15)
		assertColor(Color.YELLOW, c + 5, c - 15)
		// Each probe lies 12 or 22 pixels out, just past the 9 and 18 pixel extents, so sky there
		// shows the quad stays within its size.
		listOf(c + 12 to c, c - 12 to c, c to c + 22, c to c - 22).forEach { (x, y) -> assertColor(sky, x, y) }

		billboards.clear()
		// The UV box 0.5..1 selects only the green texel, which then fills the whole quad, so even
		// its bottom-left pixel is green.
		billboards.addBillboard(Billboard(quadrants, Box2d(Vector2d(0.5, 0.5), Vector2d(1.0, 1.0)), Vector2d(1.0, 2.0)), zero, zero)
		watcher.render()
		assertColor(Color.GREEN, c - 5, c - 15)

		billboards.clear()
		watcher.render()
		// After clear, the pixel that showed red falls back to sky.
		assertColor(sky, c + 5, c + 15)

		// At (9, 9, 9) these billboards sit behind the camera at (3, 3, 3), which faces the
		// origin, so none of them reaches the frame.
		val behindCamera = Vector3d(9.0, 9.0, 9.0)
		// 1024 * 16 = 16384 hidden billboards fill the first buffer, so the visible billboard
		// added next must be drawn from the second buffer.
		repeat(1024 * 16) { billboards.addBillboard(Billboard(quadrants, full, Vector2d(1.0, 2.0)), behindCamera, zero) }
		billboards.addBillboard(Billboard(quadrants, full, Vector2d(1.0, 2.0)), zero, zero)
		watcher.render()
		assertColor(Color.GREEN, c + 5, c + 15)
	}

	@Test
	fun alphaTestBlendingDebugModeAndNormalLightingFollowTheMaterial() = scene { watcher, manager, billboards ->
		// Left texel red at alpha 0.6, right texel opaque red.
		val halfClear = TextureAttribute.createDiffuse(texture(2, 0xff000099.toInt(), 0xff0000ff.toInt()))
		// Pairs each material with the expected left pixel. An alpha test at 0.7 discards the
		// 0.6-alpha texel, leaving sky. Blending mixes 0.6 red with 0.4 sky: r = 0.6, g = 0.4 *
		// 0.4 = 0.16, b = 0.4 * 0.8 = 0.32.
		val cases = listOf(
			Material(halfClear, DiscardAlphaTestAttribute(true, 0.7f)) to sky,
			Material(halfClear, BlendingAttribute()) to Color(0.6f, 0.16f, 0.32f, 1f),
			Material(halfClear, DebugModeAttribute(true)) to Color(1f, 0f, 0.4f, 1f),
			// Normals pointing left and right, with the light coming from the camera's right.
			Material(TextureAttribute.createNormal(texture(2, 0x008080ff, 0xff8080ff.toInt()))) to Color.BLACK,
		)
		// direction × up gives the camera's right vector; cpy keeps crs and scl from changing the
		// camera's own direction.
		val right = manager.camera.direction.cpy().crs(manager.camera.up)
		// Negated so that the light travels leftward, arriving from the camera's right.
		manager.environment.add(DirectionalLight().set(Color.WHITE, right.scl(-1f)))
		// Case 3 is the normal map: its right texel faces the light and shows white, while the
		// other cases keep the opaque red right texel.
		cases.forEachIndexed { i, (material, left) ->
			billboards.clear()
			billboards.addBillboard(Billboard(material, full, Vector2d(1.0, 2.0)), zero, zero)
			watcher.render()
			assertColor(left, c - 5, c)
			assertColor(if (i == 3) Color.WHITE else Color.RED, c + 5, c)
		}
	}

	@Test
	fun depthPassWritesTheBillboardsShapeIntoTheShadowMap() = scene { watcher, manager, billboards ->
		val light = DirectionalLight().set(Color.WHITE, -1f, -2f, -1f)
		// A 64-texel map at the 16 texels a unit noted below spans 4 units. The shadow pass runs
		// inside watcher.render because the ShadowRender is built on the manager.
		val shadow = ShadowRender(manager, light, ShadowRenderSettings(Vector2f(4f), 10f, textureSize = Vector2i(64)))
		// Only the right half is opaque, so only it casts.
		val halfClear = Material(TextureAttribute.createDiffuse(texture(2, 0, 0xffffffff.toInt())))
		billboards.addBillboard(Billboard(halfClear, full, Vector2d(1.0, 2.0)), zero, zero)
		watcher.render()

		// One float per texel of the 64 x 64 depth map.
		val depth = BufferUtils.createFloatBuffer(64 * 64)
		Gdx.gl.glBindTexture(GL20.GL_TEXTURE_2D, shadow.depthMap.texture.textureObjectHandle)
		// Reads mip level 0 of the bound depth texture, red channel as floats, using desktop GL
		// because GL20 has no texture readback.
		GL11.glGetTexImage(GL11.GL_TEXTURE_2D, 0, GL11.GL_RED, GL11.GL_FLOAT, depth)
		// 16 texels a unit: the right half spans x 32..40 and y 16..48, at mid-depth.
		fun at(x: Int, y: Int) = depth.get(y * 64 + x)
		// Two points inside the opaque half, near its top and bottom; (36, 44) reads index 44 * 64
		// + 36 = 2852.
		assertEquals(0.5f, at(36, 44), 0.01f)
		assertEquals(0.5f, at(36, 20), 0.01f)
		// Points in the transparent left half, right of the quad, above it and below it all keep
		// the cleared depth of exactly 1.
		listOf(at(28, 32), at(44, 32), at(36, 52), at(36, 12)).forEach { assertEquals(1f, it) }
		shadow.dispose()
	}

	/**
	 * Compiles both billboard shaders under all 2^5 = 32 subsets of the five defines.
	 */
	@Test
	fun everyDefineCombinationCompiles() = Gl.run {
		val defines = listOf("DEBUG_MODE", "DISCARD_ALPHA_TEST", "DIFFUSE_TEXTURE", "NORMAL_TEXTURE", "SHADOW_CAST_TEXTURE")
		for (mask in 0 until 32) for (name in listOf("billboard", "billboardDepth")) {
			// Bit i of mask selects define i; mask 5 (binary 101) gives DEBUG_MODE and
			// DIFFUSE_TEXTURE.
			val set = defines.filterIndexed { i, _ -> mask shr i and 1 == 1 }.toSet()
			val program = ShaderBuilder.build(FileReference.classpath("shaders/$name"), set)
			assertTrue(program.isCompiled, "$name $set: ${program.log}")
			// Each program is freed before the next one is built.
			program.dispose()
		}
	}
}
