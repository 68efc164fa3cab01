/*
 * Turns a raw shader compile log into printable lines showing the failing source with numbered
 * lines and the error placed at the line it names. parseErrorLog finds header lines starting with
 * Vertex or Fragment and hands the log line after each header to parse together with the matching
 * full source. parse reads a position from that message, flags source lines that sit inside
 * inactive #ifdef blocks, and renders every line either plain or with console colours.
 */
package fenrador.renderer.shader

import fenrador.math.vector.Vector2i
import fenrador.misc.console.ConsoleColors
import fenrador.misc.toString

object ShaderErrorParser {
    fun parseErrorLog(
        vertexPath: String,
        fragmentPath: String,
        useColorCode: Boolean,
        vertexShaderSource: String,
        fragmentShaderSource: String,
        rawError: String,
    ): List<String> {
        val messages = mutableListOf<String>()
        val lines = rawError.split("\n")

        // Only the single line right after a Vertex or Fragment header is treated as the message
        // for that stage.
        lines.forEachIndexed { i, line ->
            val nextLine = lines.getOrNull(i + 1) ?: ""

            if (line.startsWith("Vertex")) {
                messages += "Vertex Shader Error ($vertexPath)"
                messages += parse(useColorCode, vertexShaderSource, nextLine)
            } else if (line.startsWith("Fragment")) {
                messages += "Fragment Shader Error ($fragmentPath)"
                messages += parse(useColorCode, fragmentShaderSource, nextLine)
            }
        }

        return messages
    }

    fun parse(useColorCode: Boolean, shaderSource: String, rawError: String): List<String> {
        val errorPosition = parseErrorPosition(rawError) ?: Vector2i(-1)
        val lines = analyzeShader(shaderSource.split("\n"))
        val output = mutableListOf<String>()


        lines.forEachIndexed { lineIndex, line ->
            val lineIndexFormatted = toString(lineIndex, 3, ' ')

            // The second number of the position is the 1-based line: a message containing 0:12
            // gives y 12 and highlights index 11. Indexes count the source as compiled, so they
            // include the prepended setup block.
            val list = if (lineIndex != errorPosition.y - 1) {
                if (!useColorCode) {
                    listOf("$lineIndexFormatted.  ${line.text}")
                } else {
                    // In coloured output, lines of an inactive block are whitened entirely, while
                    // active lines only get a white number.
                    if (line.active) {
                        listOf(ConsoleColors.makeWhite(lineIndexFormatted) + "  ${line.text}")
                    } else {
                        listOf(ConsoleColors.makeWhite("${lineIndexFormatted}  ${line.text}"))
                    }
                }
            } else {
                if (!useColorCode) {
                    listOf("", "$lineIndexFormatted.  ${line.text}", "<<<${rawError}>>>", "")
                } else {
                    listOf(
                        (ConsoleColors.makeRed(lineIndexFormatted)) + (ConsoleColors.makeRed("  ${line.text} <<<")),
                        "",
                        ConsoleColors.makeRed(rawError),
                        "",
                    )
                }
            }
            output.addAll(list)
        }

        return output
    }

    class AnalyzedLine(val text: String, val active: Boolean)

    /**
     * Keeps a stack of #ifdef names and the set of names defined so far, which includes the setup
     * block's defines, to mark lines the preprocessor would skip.
     */
    private fun analyzeShader(lines: List<String>): List<AnalyzedLine> {
        val declaredDefines = mutableSetOf<String>()

        var activeBlock = true
        val usedDefines = mutableListOf<String>()

        return lines.map { line ->
            val macro = line.substringAfter("#", "")
            val isMacro = macro != ""

            if (isMacro) {
                val idents = macro.split(Regex("\\s+"))

                if (idents.isNotEmpty()) {
                    val primary = idents[0]
                    val secondary = idents.getOrElse(1) { "" }

                    when (primary) {
                        "ifdef" -> {
                            activeBlock = declaredDefines.contains(secondary)
                            usedDefines.add(secondary)
                        }

                        "else" -> {
                            val last = usedDefines.lastOrNull()
                            // #else inverts the state of the innermost tracked #ifdef.
                            activeBlock = !declaredDefines.contains(last)
                        }

                        "endif" -> {
                            // an #endif may also close an #if / #ifndef that was not tracked
                            usedDefines.removeLastOrNull()
                            // After a block closes, activity returns to whether the enclosing
                            // tracked name is defined, or to active at top level.
                            activeBlock = usedDefines.isEmpty() || declaredDefines.contains(usedDefines.last())
                        }

                        "define" -> {
                            declaredDefines += secondary
                        }
                    }
                }
            }
            // Directive lines themselves always count as active.
            AnalyzedLine(line, active = activeBlock || isMacro)
        }
    }

    private fun parseErrorPosition(error: String): Vector2i? {
        val errorFirstLine = error.split(Regex("\n"), 2)
            .firstOrNull() ?: ""

        // Takes the first digits:digits pair of the first line, e.g. 'ERROR: 0:12: ...' gives x 0
        // and y 12.
        val item = Regex("\\d+:\\d+").find(errorFirstLine)
        if (item != null) {
            val numbers = item.value.split(":").map { it.toInt() }
            if (numbers.size != 2) return null

            return Vector2i(numbers[0], numbers[1])
        }
        return null
    }
}
