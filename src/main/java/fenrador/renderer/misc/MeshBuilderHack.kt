/*
 * Clears MeshBuilder's private indicesMap through Kotlin reflection. The property is looked up by
 * name once, when the object is first used.
 */
package fenrador.renderer.misc

import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder
import kotlin.reflect.KMutableProperty
import kotlin.reflect.jvm.isAccessible

@Deprecated("Optimize not needed more")
object MeshBuilderHack {
	//	Get link to private field
	private val members = MeshBuilder::class.members

	private val indicesMap = members.first { it.name == "indicesMap" } as KMutableProperty<*>

	fun dropIndicesMap() {
		// Access is opened only for the setter call and closed again afterwards.
		indicesMap.isAccessible = true
		indicesMap.setter.call(null)
		indicesMap.isAccessible = false
	}

}
