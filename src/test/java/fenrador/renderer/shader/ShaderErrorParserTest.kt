/*
 * Compiles a real shader pair whose fragment stage uses an undeclared name, passes the driver's
 * log to ShaderErrorParser.parseErrorLog and checks the listing it returns. The listing holds a
 * header for the failing stage, then the numbered source lines, with the named line set off by a
 * blank entry before it and a <<<…>>> entry after it.
 */
package fenrador.renderer.shader

import fenrador.Gl
import fenrador.GlExtension
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

@ExtendWith(GlExtension::class)
class ShaderErrorParserTest {
	@Test
	fun marksTheLineThatTheCompilerNames() {
		val vertex = "#version 330\nin vec4 a_position;\nvoid main() { gl_Position = a_position; }\n"
		val fragment = "#version 330\nout vec4 color;\nvoid main() { color = vec4(undeclared); }\n"
		val log = Gl.run {
			val program = ShaderProgram(vertex, fragment)
			assertFalse(program.isCompiled)
			program.log.also { program.dispose() }
		}

		val output = ShaderErrorParser.parseErrorLog("a.vert", "a.frag", false, vertex, fragment, log)

		// Only the fragment stage fails, so the header names that stage and its file.
		assertEquals("Fragment Shader Error (a.frag)", output[0])
		val marked = output.indexOf("  2.  void main() { color = vec4(undeclared); }")
		assertEquals("", output[marked - 1])
		assertEquals(true, output[marked + 1].startsWith("<<<") && output[marked + 1].endsWith(">>>"))
		assertEquals("  1.  out vec4 color;", output[marked - 2])
	}
}
