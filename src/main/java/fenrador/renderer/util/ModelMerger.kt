/*
 * Flattens a model's node tree into merged meshes. mergeModel computes transforms, then pushNodes
 * groups every node part by material, primitive type and vertex layout, and each group is rebuilt
 * as one mesh with every part's global transform baked into its vertices. Mirroring transforms get
 * their triangle winding flipped, and normals, tangents and binormals are re-oriented before each
 * copy is appended. The source parts are then removed and a new node carries the merged mesh. The
 * other functions edit a model or asset in place: tinting materials, appending transformed node
 * copies, dropping empty nodes, cameras and lights, and filling an empty material list.
 */
package fenrador.renderer.util

import fenrador.misc.collapse
import fenrador.misc.min

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.VertexAttributes
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.model.MeshPart
import com.badlogic.gdx.graphics.g3d.model.Node
import com.badlogic.gdx.graphics.g3d.model.NodePart
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3

import net.mgsx.gltf.scene3d.scene.SceneAsset

object ModelMerger {
	/**
	 * Only materials whose id contains "Paint" get a new diffuse color; the model is changed in
	 * place and returned.
	 */
	fun colorize(model:Model, color: Color) : Model {
		model.materials.forEach {
			val id = it.id
			if (id.contains("Paint")) {
				it.set(ColorAttribute.createDiffuse(color))
			}
		}
		return model
	}

	fun mergeAssetModel(asset: SceneAsset) : SceneAsset {
		val model = asset.scene.model
		mergeModel(model)
		return asset
	}


	/**
	 * Each copied node is offset by adding the translation, its rotation is multiplied by the
	 * given one and its scale multiplied per axis, e.g. scale (2,1,1) times (1,3,1) gives (2,3,1);
	 * nodes with no parts and no children are skipped.
	 */
	fun union(base: Model, append:Model,  translation: Vector3, rotation:Quaternion, scale:Vector3) {
		append.nodes.forEach {
			if (it.parts.isEmpty() && it.children.firstOrNull() == null) return@forEach

			val next = it.copy()
			next.translation.add(translation)
			next.rotation.mul(rotation)
			next.scale.set(next.scale.x * scale.x, next.scale.y * scale.y, next.scale.z * scale.z)
			next.calculateLocalTransform()
			next.calculateWorldTransform()
			base.nodes.add(next)
		}

	}
	fun mergeModel(model: Model) : Model {
		val partsMap = LinkedHashMap<MergeKey, MutableList<PartInfo>>()
		// Global transforms must be current before grouping, since each part's node
		// globalTransform is baked into the vertices below.
		model.calculateTransforms()
		pushNodes(model.nodes, partsMap)

		var counter = 0
		partsMap.forEach { (key, parts) ->
			val vertices = parts.collapse(0) { next, sum -> sum + next.part.meshPart.mesh.numVertices }
			if (vertices != 0) {
				val builder = MeshBuilder()
				builder.begin(key.vertexAttributes, key.primitiveType)
				parts.forEach {
					val meshPart = it.part.meshPart
					val transform = it.node.globalTransform
					// A copy is transformed so the source mesh stays untouched; it is disposed
					// once its data has been added to the builder.
					val copiedMesh = meshPart.mesh.copy(true)

					copiedMesh.transform(transform, 0, copiedMesh.numVertices)

					// A negative determinant means a mirror, e.g. scale (-1,1,1) gives -1, which
					// reverses triangle winding and would turn front faces into back faces.
					val isNegativeScale = transform.det() < 0.0f
					if (isNegativeScale) {
						this.invertFaceOrientation(copiedMesh)
					}
					this.transformNormals(copiedMesh, transform)

					// Only this part's index range of the copied mesh is added.
					builder.addMesh(copiedMesh, meshPart.offset, meshPart.size)
					copiedMesh.dispose()
				}
				parts.forEach {
					it.node.parts.removeValue(it.part, true)
					// This removes the node only from the model's top-level list; nested nodes
					// stay under their parents.
					model.nodes.removeValue(it.node, true)
				}
				counter += 1
				// Names run "generated1", "generated2", and so on, counting only groups that
				// produced a mesh.
				val name = "generated" + counter
				val mesh = builder.end()
				generateNode(name, model, mesh, key)
			}
		}

		return model
	}

	/**
	 * Used as a map key, so grouping follows the equality of Material and VertexAttributes.
	 */
	data class MergeKey(val material: Material, val primitiveType: Int, val vertexAttributes: VertexAttributes)
	data class PartInfo(val node: Node, val part: NodePart)

	private fun generateNode(name: String, model: Model, mesh: Mesh, key: MergeKey,) {
		/**
		 * The merged vertices are already in model space, so the new node keeps Node's default
		 * identity transform.
		 */
		val node = Node().apply {
			id = name
		}
		val meshPart = MeshPart().apply {
			this.mesh = mesh
			this.offset = 0
			this.primitiveType = key.primitiveType
			this.size = mesh.numIndices
		}
		val rootPart = NodePart(meshPart, key.material)
		node.parts.add(rootPart)
		model.meshes.add(mesh)
		model.nodes.add(node)
		model.meshParts.add(meshPart)
	}

	private fun transformNormals(copiedMesh: Mesh, transform: Matrix4) {
		// Translation is dropped because directions must not move: a translation of (5,0,0) would
		// otherwise add 5 to every vector's x.
		val transformN = transform.cpy().setTranslation(Vector3.Zero)
		this.transformNormal(copiedMesh, transformN, 0, copiedMesh.numVertices, VertexAttributes.Usage.BiNormal)
		this.transformNormal(copiedMesh, transformN, 0, copiedMesh.numVertices, VertexAttributes.Usage.Tangent)
		// Normals take the inverse-transpose, so they stay perpendicular under non-uniform scale;
		// a singular matrix cannot be inverted and is used as is.
		val normalTransform = if (transformN.det() != 0f) transformN.cpy().inv().tra() else transformN
		this.transformNormal(copiedMesh, normalTransform, 0, copiedMesh.numVertices, VertexAttributes.Usage.Normal)
	}

	private fun invertFaceOrientation(copiedMesh: Mesh) {
		if (copiedMesh.numIndices != 0) {
			// Swaps the second and third index of each triangle, so (0,1,2) becomes (0,2,1).
			for (i in 0 until copiedMesh.numIndices / 3) {
				val i1 = i * 3 + 1
				val i2 = i * 3 + 2
				val a = copiedMesh.indicesBuffer[i1]
				val b = copiedMesh.indicesBuffer[i2]
				copiedMesh.indicesBuffer.put(i1, b)
				copiedMesh.indicesBuffer.put(i2, a)
			}
		} else if (copiedMesh.numVertices != 0) {
			for (i in 0 until copiedMesh.numVertices / 3) {
				throw Error("Vertices swap is not supported now")
			}
		}
	}

	private fun pushNodes(nodes: Iterable<Node>, partsMap: MutableMap<MergeKey, MutableList<PartInfo>>) {
		nodes.forEach { node ->
			pushNodes(node.children, partsMap)
			node.parts.forEach {
				val material = it.material
				val primitiveType = it.meshPart.primitiveType
				val vertexAttributes = it.meshPart.mesh.vertexAttributes

				val key = MergeKey(material, primitiveType, vertexAttributes)
				val parts = partsMap.getOrPut(key) { ArrayList() }
				parts.add(PartInfo(node, it))
			}
		}
	}

	private fun transformNormal(mesh:Mesh, matrix:Matrix4, start:Int, count:Int, attribute:Int) {
		val vertexAttribute = mesh.getVertexAttribute(attribute) ?: return
		// Offsets are converted from bytes to floats: a normal after a 3-float position has byte
		// offset 12, so float offset 3.
		val attributeOffset = vertexAttribute.offset / Float.SIZE_BYTES
		val stride = mesh.vertexSize / Float.SIZE_BYTES
		val numComponents = vertexAttribute.numComponents

		val vertices = FloatArray(count * stride)
		mesh.getVertices(start * stride, count * stride, vertices)

		// At most three components are transformed, so a 4-component tangent keeps its w value.
		val usedComponents =  min(intArrayOf(3, numComponents))

		Mesh.transform(matrix, vertices, stride, attributeOffset, usedComponents, 0, count)
		mesh.updateVertices(start * stride, vertices)
	}

	fun removeEmptyItems(asset: SceneAsset): SceneAsset {
		val nodes = asset.scene.model.nodes;
		// Iterating over a copied list lets nodes be removed from the live array; only top-level
		// nodes are checked.
		nodes.toList().forEach {
			if (!it.hasChildren() && it.parts.isEmpty()) {
				asset.scene.model.nodes.removeValue(it, true)
			}
		}
		asset.scene.cameras.clear()
		asset.scene.lights.clear()

		return asset
	}

	fun materialToRoot(asset: SceneAsset): SceneAsset {
		val model = asset.scene.model
		// Materials are gathered only when the list is empty; the set drops duplicates and keeps
		// first-seen order, parents before children.
		if (model.materials.isEmpty() ) {
			val materials = LinkedHashSet<Material>()
			fun gather(nodes: Iterable<Node>): Unit = nodes.forEach {
				it.parts.forEach {
					materials.add(it.material)
				}
				gather(it.children)
			}
			gather(model.nodes)
			materials.forEach {
				model.materials.add(it)
			}
		}
		return asset
	}

}
