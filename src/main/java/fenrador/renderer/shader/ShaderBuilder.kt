/*
 * Compiles a shader program from vertex and fragment text, prefixing each with a #version line,
 * one #define per entry and, for ES, a float precision line. A failed compile does not throw: the
 * uncompiled program is returned and its parsed error report is printed, each distinct report once
 * per process.
 */
package fenrador.renderer.shader

import fenrador.file.FileReference
import fenrador.gdx.file.toGdxFile
import com.badlogic.gdx.graphics.glutils.ShaderProgram

object ShaderBuilder {
	fun build(
		basePath: FileReference,
		defines: Set<String> = setOf(),
		customVersion: GLSLVersion? = null
	): ShaderProgram {
		// Derives both file references from one base path by appending .vert and .frag.
		val vertexReference = basePath.copy(path = basePath.path + ".vert")
		val fragmentReference = basePath.copy(path = basePath.path + ".frag")

		return build(vertexReference, fragmentReference, defines, customVersion)
	}

	/**
	 * Reports already printed, compared as whole line lists.
	 */
	private val cacheErrors: MutableSet<List<String>> = mutableSetOf()

	fun build(
		vertexReference: FileReference,
		fragmentReference: FileReference,
		defines: Set<String> = setOf(),
		customVersion: GLSLVersion? = null
	): ShaderProgram {
		val vertexHandle = vertexReference.toGdxFile()
		val fragmentHandle = fragmentReference.toGdxFile()

		val version = customVersion ?: GLSLVersionCalculator.preferredVersion

		// Example: GL_ES_3_10 with defines {SKIN} gives '#version 310 es', '#define SKIN',
		// 'precision highp float;'; with no defines the join still emits a blank line.
		val setupBlock = "#version ${version.code}\n" +
				defines.joinToString(separator = "\n", postfix = "\n") { "#define $it" } +
				if (version.es) "precision highp float;\n" else ""

		val vertexShader = setupBlock + vertexHandle.readString()
		val fragmentShader = setupBlock + fragmentHandle.readString()


		val program = ShaderProgram(vertexShader, fragmentShader)

		if (!program.isCompiled) {
			// Colour codes are requested only for desktop versions.
			val output = ShaderErrorParser.parseErrorLog(
				vertexHandle.name(),
				fragmentHandle.name(),
				!version.es,
				program.vertexShaderSource,
				program.fragmentShaderSource,
				program.log
			)
			printIfFirst(output)
		}

		return program
	}

	private fun printIfFirst(output: List<String>) {
		if (!cacheErrors.add(output)) return
		output.forEach {
			println(it)
		}
	}
}
