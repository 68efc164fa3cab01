/*
 * Builds one libGDX Model out of tasks. Each task becomes a named mesh part with its own material,
 * primitive type and vertex attributes, and its lambda fills that part. All parts are added
 * between the begin and end of a single ModelBuilder.
 */
package fenrador.gdx.graphics

import fenrador.math.geometry.Line
import fenrador.math.geometry.Triangle
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder

object GeometryBuilder {
	enum class GeometryType(val primitiveType: Int) {
		LINES(GL20.GL_LINES),
		TRIANGLES(GL20.GL_TRIANGLES),
	}

	class Task(val name: String, val material: Material, val type: GeometryType, val attributes: Long, val builder: (MeshPartBuilder) -> Unit)

	/**
	 * Position and colour.
	 */
	val defaultVertexAttributes = (Usage.Position or Usage.ColorUnpacked).toLong()

	fun build(name: String?, material: Material?, type: GeometryType, attributes: Long, builder: MeshPartBuilder.() -> Unit): Model {
		/**
		 * A null name becomes empty, and a null material becomes a fresh empty Material.
		 */
		return build(arrayOf(Task(name ?: "", material ?: Material(), type, attributes, builder)))
	}

	fun build(tasks: Array<Task>): Model {
		val modelBuilder = ModelBuilder()
		modelBuilder.begin()
		tasks.forEach {
			// Each lambda fills only its own part, and parts are added in array order.
			it.builder(modelBuilder.part(it.name, it.type.primitiveType, it.attributes, it.material))
		}
		return modelBuilder.end()
	}
}

/**
 * addLine and addTriangle pass the vertex infos straight to the part builder.
 */
fun MeshPartBuilder.addLine(line: Line<VertexInfo>) {
	line(line.v0, line.v1)
}

fun MeshPartBuilder.addTriangle(triangle: Triangle<VertexInfo>) {
	triangle(triangle.v0, triangle.v1, triangle.v2)
}
