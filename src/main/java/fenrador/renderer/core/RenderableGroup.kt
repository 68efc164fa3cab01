/*
 * Drawing options for a set of renderables, compared by value as a data class.
 */
package fenrador.renderer.core

data class RenderableGroup(val renderColor:Boolean = true, val castShadow:Boolean = true, val priority:Int = 0, val sortByMaterial:Boolean = true)
