/*
 * Draws boxes and quads with the simple renderer and checks chosen pixels against colours worked
 * out from ambient light, one directional light, vertex colours, a texture, blending and an alpha
 * test. It also compiles the shader programs with the key's flags all on and all off. The
 * negative-scale check is a flag set through SimpleShader itself, so it outlives a test, and the
 * first test turns it off again before finishing.
 */
package fenrador.renderer.simple

import fenrador.Gl
import fenrador.GlExtension
import fenrador.Gl.assertColor
import fenrador.app.window.WindowWatcher
import fenrador.renderer.RenderManager
import fenrador.renderer.core.RenderableGroup
import fenrador.renderer.shadow.DiscardAlphaTestAttribute
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.BlendingAttribute
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.attributes.DirectionalLightsAttribute
import com.badlogic.gdx.graphics.g3d.attributes.TextureAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute
import net.mgsx.gltf.scene3d.lights.DirectionalLightEx
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class SimpleShaderTest {
	private val background = Color(0f, 0.4f, 0.8f, 1f)

	private fun simpleManager(watcher: WindowWatcher, x: Float, y: Float, z: Float) = RenderManager.createSimpleRender(watcher).apply {
		watcher.resize(Gl.SIZE, Gl.SIZE)
		camera.position.set(x, y, z)
		// The up vector must not be parallel to the view. Cameras off x = 0 take +z, while the one
		// at (0, 0, 5), which looks along -z, takes +y.
		camera.up.set(0f, if (x == 0f) 1f else 0f, if (x == 0f) 0f else 1f)
		camera.lookAt(0f, 0f, 0f)
		camera.update()
	}

	@Test
	fun aBoxTakesItsDiffuseColourAndIsLitByTheFirstDirectionalLight() = Gl.run {
		val watcher = WindowWatcher()
		val manager = simpleManager(watcher, 4f, -3f, 3f)
		manager.environment.add(DirectionalLightEx().apply { intensity = 0.5f; set(Color.WHITE, -1f, 0f, 0f) })
		manager.environment.set(ColorAttribute.createAmbientLight(0.2f, 0.2f, 0.2f, 1f))
		val box = ModelInstance(ModelBuilder().createBox(2f, 2f, 2f, Material(PBRColorAttribute.createBaseColorFactor(Color.GREEN)), (Usage.Position or Usage.Normal).toLong()))
		manager.add(box)
		// Mirrored first renderable: its outside must still face the camera
		SimpleShader.checkNegativeScale = true
		box.transform.setToScaling(-1f, 1f, 1f)
		watcher.render()
		// The +x face looks at the light: ambient + intensity; the -y face gets the ambient alone
		assertColor(Color(0f, 0.7f, 0f, 1f), Gl.pixel(75, 56))
		assertColor(Color(0f, 0.2f, 0f, 1f), Gl.pixel(50, 63))

		// The material now holds both a diffuse colour and the green base colour factor; the pure
		// red result shows that the diffuse colour is the one used.
		box.materials[0].set(ColorAttribute.createDiffuse(Color.RED))
		box.transform.idt()
		watcher.render()
		assertColor(Color(0.7f, 0f, 0f, 1f), Gl.pixel(75, 56))
		// A mirrored box drawn first by another shader (another vertex layout) leaves front faces counter-clockwise
		val mirrored = ModelInstance(ModelBuilder().createBox(1f, 1f, 1f, Material(), (Usage.Position or Usage.Normal or Usage.ColorUnpacked).toLong()), 30f, -30f, 0f)
		manager.add(mirrored.apply { transform.scale(-1f, 1f, 1f) }, RenderableGroup(priority = 1))
		watcher.render()
		// It is turned off before the assertion below, so the flag ends up off even if that
		// assertion fails.
		SimpleShader.checkNegativeScale = false
		assertColor(Color(0.7f, 0f, 0f, 1f), Gl.pixel(75, 56))
		manager.remove(mirrored, RenderableGroup(priority = 1))
		// With the light gone the face gets the ambient alone
		manager.environment.remove(DirectionalLightsAttribute.Type)
		watcher.render()
		assertColor(Color(0.2f, 0f, 0f, 1f), Gl.pixel(75, 56))
		watcher.dispose()
	}

	@Test
	fun vertexColourTextureBlendingAndAlphaTestChangeThePixels() = Gl.run {
		val watcher = WindowWatcher()
		val manager = simpleManager(watcher, 0f, 0f, 5f)
		fun draw(material: Material, attributes: Int, vertexColor: Color = Color.WHITE): List<Color> {
			val builder = ModelBuilder()
			builder.begin()
			builder.part("quad", GL20.GL_TRIANGLES, attributes.toLong(), material).apply { setColor(vertexColor) }
				.rect(-1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f, -1f, 1f, 0f, 0f, 0f, 1f)
			val quad = ModelInstance(builder.end())
			manager.add(quad)
			watcher.render()
			manager.remove(quad)
			// These pixels lie left and right of the image centre, on the two halves of the quad
			// that the texture case tells apart.
			return listOf(Gl.pixel(54, 64), Gl.pixel(74, 64))
		}

		// With no material colour, the quad shows the green given to each vertex.
		draw(Material(), Usage.Position or Usage.ColorUnpacked, Color.GREEN).forEach { assertColor(Color.GREEN, it) }

		// Left texel red, right texel fully transparent: cut out by the default threshold
		val pixmap = Pixmap(2, 1, Pixmap.Format.RGBA8888).apply { setColor(Color.RED); drawPixel(0, 0) }
		val textured = draw(Material(TextureAttribute.createDiffuse(Texture(pixmap))), Usage.Position or Usage.TextureCoordinates)
		assertColor(Color.RED, textured[0])
		assertColor(background, textured[1])

		val halfWhite = draw(Material(ColorAttribute.createDiffuse(Color.WHITE), BlendingAttribute(0.5f)), Usage.Position)
		// Half-alpha white over the background (0, 0.4, 0.8) gives 0.5 + 0.5 × (0, 0.4, 0.8) =
		// (0.5, 0.7, 0.9).
		assertColor(Color(0.5f, 0.7f, 0.9f, 1f), halfWhite[0])

		val discarded = draw(Material(ColorAttribute.createDiffuse(Color.WHITE), BlendingAttribute(0.5f), DiscardAlphaTestAttribute(true, 0.6f)), Usage.Position)
		// The same alpha of 0.5 now lies below the 0.6 threshold, so the fragment is dropped and
		// the background stays.
		assertColor(background, discarded[0])
		watcher.dispose()
	}

	@Test
	fun theProgramsCompileWithEveryDefineOnAndWithNone() = Gl.run {
		for (on in listOf(true, false)) for (depth in listOf(true, false)) {
			// There are four keys: the second flag is tried both ways, once with all other flags
			// on and once with them all off.
			val key = SimpleShaderKey(on, depth, on, on, on, on, on, on, on, on, on, on, on)
			val program = SimpleShaderProvider.createEntry(key).program
			// The program's log is the failure message, so a compile error shows the driver's own
			// text.
			assertTrue(program.isCompiled, program.log)
			program.dispose()
		}
	}
}
