/*
 * Tests RenderToTarget on the shared GL window, with internal helpers for a plain unit cube,
 * texture read-back and a 5% colour check. Three cubes are rendered with an orthographic camera,
 * from +X and from +Y, into a single texture and into a texture array. The tests check the
 * labelled pixmaps kept per frame. They also load a texture array from images of one size and
 * reject images of mixed sizes.
 */
package fenrador.renderer.bake

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.math.vector.Vector2i
import fenrador.math.vector.Vector3d
import fenrador.math.vector.Vector4d
import fenrador.renderer.RenderManager
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GLTexture
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture.TextureFilter
import com.badlogic.gdx.graphics.TextureArray
import com.badlogic.gdx.graphics.TextureData
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.graphics.glutils.CustomTextureArrayData
import com.badlogic.gdx.graphics.glutils.PixmapTextureData
import com.badlogic.gdx.utils.GdxRuntimeException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.extension.ExtendWith
import org.lwjgl.opengl.GL11

/** A unit cube of plain colour centred at (x, y, z). */
internal fun cube(color: Color, x: Float = 0f, y: Float = 0f, z: Float = 0f) =
	ModelInstance(ModelBuilder().createBox(1f, 1f, 1f, Material(ColorAttribute.createDiffuse(color)), Usage.Position.toLong()), x, y, z)

/** Level 0 of a texture (its layers stacked upward) read back into a pixmap. */
internal fun read(texture: GLTexture, layers: Int = 1) = Pixmap(texture.width, texture.height * layers, Pixmap.Format.RGBA8888).also {
	// Binds first because glGetTexImage reads the texture bound to glTarget. For an array, the
	// layers of level 0 are written one after another, filling height × layers rows of the pixmap.
	texture.bind()
	GL11.glGetTexImage(texture.glTarget, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, it.pixels)
}

internal fun assertColor(expected: Color, actual: Color) =
	Gl.assertColor(expected, actual, 0.05f)

@ExtendWith(GlExtension::class)
class RenderToTargetTest {
	// Puts the camera at (x, y, 0) facing the origin with Z up; e.g. x = 5 gives the direction
	// (-1, 0, 0). The label names the position.
	private fun from(x: Double, y: Double) = FrameSettings(CameraTransform(Vector3d(x, y, 0.0), Vector3d(-x / 5, -y / 5, 0.0), Vector3d.Z), "x$x y$y")

	@Test
	fun rendersTheInstancesOverTheBackgroundIntoATextureOrALayerPerFrame() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher)
		// Frames are 64×64 over an opaque black background.
		val settings = RenderSettings(
			CameraSettings(OrthographicCameraType(4.0 / 64), 0.1, 20.0), Vector4d(0.0, 0.0, 0.0, 1.0), Vector2i(64, 64),
			TextureFilter.Nearest, TextureFilter.Nearest, true, BitmapFont(), true
		)
		val target = RenderToTarget(manager, settings, manager.mainShaderProvider)
		// The cubes are red at the origin, green one unit along +Y and blue one unit up. Seen from
		// +Y, the green cube stands in front of the red one at the centre.
		val scene = listOf(cube(Color.RED), cube(Color.GREEN, y = 1f), cube(Color.BLUE, z = 1f))
		val fromX = from(5.0, 0.0)
		val fromY = from(0.0, 5.0)

		// The centre shows the red cube and a near-corner pixel shows the black background.
		// Sixteen rows above the centre shows the blue cube, because read-back rows run bottom-up.
		val single = read(target.renderToTexture(scene, fromX))
		assertColor(Color.RED, Color(single.getPixel(32, 32)))
		assertColor(Color.BLACK, Color(single.getPixel(60, 60)))
		assertColor(Color.BLUE, Color(single.getPixel(32, 48)))
		val firstLabel = target.getPixmapMap().getValue(fromX)

		// The second layer starts at row 64, so (32, 96) is the centre of the frame seen from +Y.
		val layers = read(target.renderToTextureArray(scene, listOf(fromX, fromY)), 2)
		assertColor(Color.RED, Color(layers.getPixel(32, 32)))
		assertColor(Color.GREEN, Color(layers.getPixel(32, 64 + 32)))
		// An empty frame list gives an array of depth 0.
		assertEquals(0, target.renderToTextureArray(scene, listOf()).depth)

		// The map keeps one key per frame setting, in first-use order. Rendering fromX again
		// replaces that key's pixmap.
		assertEquals(listOf(fromX, fromY), target.getPixmapMap().keys.toList())
		// Only the id tells the two renders of fromX apart.
		assertNotEquals(firstLabel.pixels, target.getPixmapMap().getValue(fromX).pixels)
		// The label is drawn white over the black background in the frame's bottom rows (the read-back
		// pixmap's rows come bottom-up).
		val label = target.getPixmapMap().getValue(fromY)
		// Counts pixels whose blue is above 0.5 in the lowest 20 rows, across the full width. More
		// than 30 such pixels means the white label was drawn.
		assertTrue((0 until 64).sumOf { x -> (0 until 20).count { y -> Color(label.getPixel(x, y)).b > 0.5f } } > 30)
		watcher.dispose()
	}

	@Test
	fun loadsATextureArrayOfImagesOfOneSize() = Gl.run {
		// The lookup image is loaded from internal files, without mipmaps.
		val file = TextureData.Factory.loadFromFile(Gdx.files.internal("textures/brdfLUT.png"), false)
		val pixmap = Pixmap(1, 1, Pixmap.Format.RGBA8888).apply { setColor(Color.BLUE); fill() }
		// Layers of 1×1 and 1×2 differ in size, so building the array throws GdxRuntimeException.
		assertThrows<GdxRuntimeException> { TextureArray(CustomTextureArrayData(listOf(pixmap, Pixmap(1, 2, Pixmap.Format.RGBA8888)).map { PixmapTextureData(it, null, false, false) })) }
		// The array is read back as two layers of the array's height. Because the blue pixmap is
		// 1×1, each layer is one row: row 0 comes from the file and row 1 is the blue layer.
		val layers = read(TextureArray(CustomTextureArrayData(listOf(file, PixmapTextureData(pixmap, null, false, false)))), 2)
		assertColor(Color(0.5f, 0.375f, 0f, 1f), Color(layers.getPixel(0, 0)))
		assertColor(Color.BLUE, Color(layers.getPixel(0, 1)))
	}
}
