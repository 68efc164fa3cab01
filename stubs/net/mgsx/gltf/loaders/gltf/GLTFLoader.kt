// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.loaders.gltf

import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.VertexAttribute
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.model.MeshPart
import com.badlogic.gdx.graphics.g3d.model.Node
import com.badlogic.gdx.graphics.g3d.model.NodePart
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.utils.GdxRuntimeException
import com.badlogic.gdx.utils.JsonReader
import com.badlogic.gdx.utils.JsonValue
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import net.mgsx.gltf.scene3d.attributes.PBRColorAttribute
import net.mgsx.gltf.scene3d.scene.SceneAsset
import net.mgsx.gltf.scene3d.scene.SceneModel

/**
 * Reads a glTF 2.0 JSON file (.gltf) with base64 data-URI buffers or .bin files beside it: the
 * default scene's node tree (TRS or matrix), mesh primitives (POSITION, NORMAL, TEXCOORD_0, COLOR_0,
 * indices as shorts, any mode) and the materials' name and baseColorFactor. Skins, animations,
 * textures, cameras, lights and sparse accessors are not read. Broken input throws. Materials are
 * left out of the model's material list: the callers gather them from the parts.
 */
class GLTFLoader {
	fun load(file: FileHandle): SceneAsset = Reader(file).read()

	private class Reader(private val file: FileHandle) {
		private val json: JsonValue = JsonReader().parse(file)
		private val model = Model()
		private val buffers = list(json, "buffers").map { readBuffer(it) }
		private val views = list(json, "bufferViews")
		private val accessors = list(json, "accessors")
		private val materials = list(json, "materials").map { createMaterial(it) }
		private val defaultMaterial by lazy { Material("default") }
		private val meshes = list(json, "meshes").map { mesh ->
			list(mesh, "primitives").mapIndexed { i, primitive -> createPart(mesh.getString("name", "mesh") + "_" + i, primitive) }
		}
		private val nodes = list(json, "nodes")

		fun read(): SceneAsset {
			val version = json.get("asset")?.getString("version", null)
			if (version == null || !version.startsWith("2.")) throw GdxRuntimeException("Not a glTF 2.0 file: version $version")
			val scene = json.get("scenes")?.get(json.getInt("scene", 0))
			val roots = scene?.get("nodes")?.asIntArray()?.toList()
				?: nodes.indices.filter { i -> nodes.none { it.get("children")?.asIntArray()?.contains(i) == true } }
			roots.forEach { model.nodes.add(createNode(it)) }
			model.calculateTransforms()
			// The asset carries only the default scene here, unlike gdx-gltf's SceneAsset, which
			// also holds the list of all scenes, the animations and the textures.
			return SceneAsset(SceneModel(scene?.getString("name", null), model))
		}

		private fun readBuffer(buffer: JsonValue): ByteBuffer {
			val uri = buffer.getString("uri")
			val bytes = if (uri.startsWith("data:")) {
				Base64.getDecoder().decode(uri.substringAfter("base64,"))
			} else {
				file.parent().child(URLDecoder.decode(uri.replace("+", "%2B"), "UTF-8")).readBytes()
			}
			return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
		}

		// Only the name and baseColorFactor are read here, while gdx-gltf's loader also turns
		// metallicFactor, roughnessFactor and the material's textures into PBR attributes.
		private fun createMaterial(material: JsonValue): Material {
			val result = Material(material.getString("name", "material"))
			val factor = material.get("pbrMetallicRoughness")?.get("baseColorFactor")?.asFloatArray()
			val color = if (factor != null) Color(factor[0], factor[1], factor[2], factor[3]) else Color.WHITE
			result.set(PBRColorAttribute.createBaseColorFactor(color))
			return result
		}

		/** The values of an accessor as floats (normalized integers scaled to 0..1 or -1..1), and its component count. */
		private fun readAccessor(index: Int): Pair<FloatArray, Int> {
			val accessor = accessors[index]
			val count = accessor.getInt("count")
			val components = COMPONENTS[accessor.getString("type")] ?: throw GdxRuntimeException("Bad accessor type")
			val values = FloatArray(count * components)
			val viewIndex = accessor.get("bufferView") ?: return values to components
			val view = views[viewIndex.asInt()]
			val buffer = buffers[view.getInt("buffer")]
			val type = accessor.getInt("componentType")
			val size = when (type) {
				5120, 5121 -> 1
				5122, 5123 -> 2
				5125, 5126 -> 4
				else -> throw GdxRuntimeException("Bad component type $type")
			}
			val normalized = accessor.getBoolean("normalized", false)
			val stride = view.getInt("byteStride", components * size)
			val start = view.getInt("byteOffset", 0) + accessor.getInt("byteOffset", 0)
			for (i in 0 until count) {
				for (c in 0 until components) {
					val at = start + i * stride + c * size
					values[i * components + c] = when (type) {
						5126 -> buffer.getFloat(at)
						5121 -> (buffer.get(at).toInt() and 0xFF) / if (normalized) 255f else 1f
						5123 -> (buffer.getShort(at).toInt() and 0xFFFF) / if (normalized) 65535f else 1f
						5120 -> if (normalized) maxOf(buffer.get(at) / 127f, -1f) else buffer.get(at).toFloat()
						5122 -> if (normalized) maxOf(buffer.getShort(at) / 32767f, -1f) else buffer.getShort(at).toFloat()
						else -> (buffer.getInt(at).toLong() and 0xFFFFFFFFL).toFloat()
					}
				}
			}
			return values to components
		}

		private fun createPart(id: String, primitive: JsonValue): Pair<MeshPart, Material> {
			val sources = primitive.get("attributes") ?: throw GdxRuntimeException("Primitive without attributes")
			val used = LAYOUT.filter { sources.has(it.first) }
			if (used.firstOrNull()?.first != "POSITION") throw GdxRuntimeException("Primitive without POSITION")
			val data = used.map { readAccessor(sources.getInt(it.first)) }
			val count = data[0].first.size / 3
			if (count > 65536) throw GdxRuntimeException("Too many vertices for short indices: $count")
			val attributes = used.map { it.second() }
			val stride = attributes.sumOf { it.numComponents }
			val vertices = FloatArray(count * stride)
			var offset = 0
			attributes.forEachIndexed { a, attribute ->
				val (values, components) = data[a]
				for (i in 0 until count) {
					for (c in 0 until attribute.numComponents) {
						// A missing colour alpha is opaque.
						vertices[i * stride + offset + c] = if (c < components) values[i * components + c] else 1f
					}
				}
				offset += attribute.numComponents
			}
			// Unindexed primitives get 0, 1, 2, ...: libGDX's MeshBuilder.addMesh only copies indexed meshes.
			val indices = primitive.get("indices")?.let { index ->
				val values = readAccessor(index.asInt()).first
				ShortArray(values.size) { values[it].toInt().also { v -> if (v >= count) throw GdxRuntimeException("Index out of range") }.toShort() }
			} ?: ShortArray(count) { it.toShort() }
			val mesh = Mesh(true, count, indices.size, VertexAttributes(*attributes.toTypedArray()))
			mesh.setVertices(vertices)
			mesh.setIndices(indices)
			model.meshes.add(mesh)
			model.manageDisposable(mesh)
			// glTF's mode numbers are the GL primitive types.
			val part = MeshPart(id, mesh, 0, indices.size, primitive.getInt("mode", 4))
			part.update()
			model.meshParts.add(part)
			val material = primitive.get("material")?.let { materials[it.asInt()] } ?: defaultMaterial
			return part to material
		}

		private fun createNode(index: Int): Node {
			val source = nodes[index]
			val node = Node()
			node.id = source.getString("name", "node$index")
			source.get("matrix")?.asFloatArray()?.let {
				// Both glTF and libGDX store matrices column by column.
				val matrix = Matrix4(it)
				matrix.getTranslation(node.translation)
				matrix.getRotation(node.rotation, true)
				matrix.getScale(node.scale)
			}
			source.get("translation")?.asFloatArray()?.let { node.translation.set(it[0], it[1], it[2]) }
			source.get("rotation")?.asFloatArray()?.let { node.rotation.set(it[0], it[1], it[2], it[3]) }
			source.get("scale")?.asFloatArray()?.let { node.scale.set(it[0], it[1], it[2]) }
			source.get("mesh")?.let { mesh ->
				meshes[mesh.asInt()].forEach { (part, material) -> node.parts.add(NodePart(part, material)) }
			}
			source.get("children")?.asIntArray()?.forEach { node.addChild(createNode(it)) }
			return node
		}
	}

	private companion object {
		val COMPONENTS = mapOf("SCALAR" to 1, "VEC2" to 2, "VEC3" to 3, "VEC4" to 4, "MAT2" to 4, "MAT3" to 9, "MAT4" to 16)
		val LAYOUT: List<Pair<String, () -> VertexAttribute>> = listOf(
			"POSITION" to { VertexAttribute.Position() },
			"NORMAL" to { VertexAttribute.Normal() },
			"TEXCOORD_0" to { VertexAttribute.TexCoords(0) },
			"COLOR_0" to { VertexAttribute.ColorUnpacked() },
		)

		fun list(parent: JsonValue, name: String): List<JsonValue> = parent.get(name)?.toList() ?: emptyList()
	}
}
