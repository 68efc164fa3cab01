/*
 * Contract for objects that apply values taken from a source during rendering.
 */
package fenrador.renderer.shader

import com.badlogic.gdx.graphics.g3d.utils.RenderContext

interface ShaderSetter<Source> {
	fun set(renderContext: RenderContext, source: Source)
}
