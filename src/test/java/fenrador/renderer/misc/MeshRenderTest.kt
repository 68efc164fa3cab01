/*
 * Renders a MeshRender triangle under materials from MaterialBuilder and the plus helper, checking
 * cull face and opacity by the centre pixel. It then draws a box textured from a PNG through
 * TextureBuilder. A second test checks that MeshBuilderHack nulls MeshBuilder's static indicesMap.
 */
package fenrador.renderer.misc

import fenrador.Gl
import fenrador.GlExtension
import fenrador.app.window.WindowWatcher
import fenrador.renderer.RenderManager
import fenrador.renderer.util.MaterialBuilder
import fenrador.renderer.util.TextureBuilder
import fenrador.renderer.util.plus
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.PixmapIO
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.IntIntMap
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith
import kotlin.io.path.createTempFile

@ExtendWith(GlExtension::class)
class MeshRenderTest {
	/**
	 * Probes the pixel at the window centre.
	 */
	private fun assertCenter(expected: Color) = Gl.assertColor(expected, Gl.pixel(Gl.SIZE / 2, Gl.SIZE / 2))

	@Test
	fun drawsTheKDocMeshWithBuiltMaterialsAndTextures() = Gl.run {
		val watcher = WindowWatcher()
		val manager = RenderManager.createPBRender(watcher).apply {
			watcher.resize(Gl.SIZE, Gl.SIZE)
			camera.up.set(0f, 1f, 0f)
			// The centre ray hits (0.75, 0.75) on z = 0; since 0.75 + 0.75 ≥ 1, that point lies
			// inside the triangle (1,0), (0,1), (1,1).
			camera.position.set(0.75f, 0.75f, 2f)
			camera.lookAt(0.75f, 0.75f, 0f)
			camera.update()
		}
		val builder = MeshBuilder()
		// Position only, so the material alone sets the colour.
		builder.begin(VertexAttributes(VertexAttribute.Position()), GL20.GL_TRIANGLES)
		builder.triangle(
			MeshPartBuilder.VertexInfo().setPos(Vector3().set(1f, 0f, 0f)),
			MeshPartBuilder.VertexInfo().setPos(Vector3().set(0f, 1f, 0f)),
			MeshPartBuilder.VertexInfo().setPos(Vector3().set(1f, 1f, 0f))
		)
		// The triangle faces -Z, away from the camera: it shows only with culling off.
		val green = MaterialBuilder().add(ColorAttribute.createDiffuse(Color.GREEN)).setCullFace(false, false).setOpacity(0.5).build()
		// The built mesh is drawn with the half-opaque green material with culling off.
		val render = MeshRender(builder.end(), material = green)
		manager.add(render)
		// 0.5 green + 0.5 clear gives (0, 0.7, 0.4).
		watcher.render()
		// Half green over the clear colour (0, 0.4, 0.8).
		assertCenter(Color(0f, 0.7f, 0.4f, 1f))

		val red = Material(ColorAttribute.createDiffuse(Color.RED))
		// In libGDX, cull face 0 turns culling off, so the back-facing triangle shows solid red.
		render.material = red.plus(IntAttribute.createCullFace(0))
		watcher.render()
		assertCenter(Color.RED)
		// The plain material keeps default culling, hiding the triangle and leaving the clear
		// colour.
		render.material = red
		watcher.render()
		assertCenter(Color(0f, 0.4f, 0.8f, 1f))

		val file = Gdx.files.absolute(createTempFile(suffix = ".png").toString())
		PixmapIO.writePNG(file, Pixmap(1, 1, Pixmap.Format.RGBA8888).apply { setColor(Color.YELLOW); fill() })
		val texture = TextureBuilder.build(file, false)
		// Deleting the file right after build shows the image is already read in.
		file.delete()
		val attributes = (Usage.Position or Usage.TextureCoordinates).toLong()
		// The 4 x 4 x 1 box spans z -0.5..0.5 around the triangle and covers the centre with the
		// yellow texture.
		manager.add(ModelInstance(ModelBuilder().createBox(4f, 4f, 1f, Material(TextureAttribute.createDiffuse(texture)), attributes)))
		watcher.render()
		assertCenter(Color.YELLOW)
		watcher.dispose()
	}

	@Test
	fun meshBuilderHackClearsTheIndicesMap() {
		// Reaches the private static field by reflection; a fresh map is set first so the nulling
		// can be observed.
		val field = MeshBuilder::class.java.getDeclaredField("indicesMap").apply { isAccessible = true }
		field.set(null, IntIntMap())
		// After this call the static field reads null.
		MeshBuilderHack.dropIndicesMap()
		assertNull(field.get(null))
	}
}
