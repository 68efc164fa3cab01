/*
 * Watches renderables in draw order and calls onAttributes only when the environment, material or
 * mesh vertex layout differs from the previous push, passing a fresh attribute set merged from
 * environment and material. State carries over between pushes; end forgets the material and
 * environment but keeps the vertex layout.
 */
package fenrador.renderer.shader

import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g3d.Attributes
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Renderable

class ShaderAttributesAccumulator(val onAttributes : (Attributes, VertexAttributes)->Unit) {
	private var currentVertexAttributes: VertexAttributes? = null
	private var currentMaterial: Material? = null
	private var currentEnvironment: Environment? = null

	private var currentAttributes: Attributes = Attributes()

	fun push(renderable: Renderable) {
		val nextEnvironment = renderable.environment
		val nextMaterial = renderable.material

		val vertexAttributes = renderable.meshPart.mesh.vertexAttributes

		// Comparison uses equals, so a distinct but equal material counts as unchanged.
		val isMaterialChanged = currentEnvironment != nextEnvironment || currentMaterial != nextMaterial || currentVertexAttributes != vertexAttributes

		if (isMaterialChanged) {
			currentEnvironment = nextEnvironment
			currentMaterial = nextMaterial
			currentVertexAttributes = vertexAttributes

			val attributes = Attributes()

			// Environment goes in first, so a material attribute of the same type replaces the
			// environment one.
			nextEnvironment?.let {
				attributes.set(nextEnvironment)
			}
			nextMaterial?.let {
				attributes.set(nextMaterial)
			}
			currentAttributes = attributes

			onAttributes(attributes, vertexAttributes)
		}
	}

	fun end(){
		currentMaterial = null
		currentEnvironment = null
	}
}
