/*
 * Loads glTF scene assets from internal files and reshapes model node trees under one new root.
 * load runs the glTF loader, then optionally merges meshes, removes empty items and moves
 * materials to the root through ModelMerger, in that order. Any failure is wrapped in an Error
 * carrying the file path. The adapter functions attach a model's parent-less nodes to a fresh Node
 * and make it the model's only entry in nodes, so one transform moves the whole model.
 */
package fenrador.renderer.loader.gltf

import fenrador.renderer.util.ModelMerger
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.files.FileHandle
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.model.Node
import com.badlogic.gdx.math.Quaternion
import com.badlogic.gdx.math.Vector3
import net.mgsx.gltf.loaders.gltf.GLTFLoader
import net.mgsx.gltf.scene3d.scene.SceneAsset

object GLTFLoaderExt {

    /**
     * Resolves the path as an internal file and delegates to the FileHandle overload with the same
     * flags.
     */
    fun load(path: String, mergeMeshes:Boolean = true, removeEmpty:Boolean = true, materialToRoot:Boolean = true): SceneAsset {
        val file = Gdx.files.internal(path)
        return load(file, mergeMeshes, removeEmpty, materialToRoot)
    }

    fun load(file: FileHandle, mergeMeshes: Boolean = true, removeEmpty: Boolean = true, materialToRoot:Boolean = true): SceneAsset {
        if (!file.exists()) {
            throw Error("File not exist: " + file.path())
        }
        // Loader failures are rethrown as Error naming the file, separately from the missing-file
        // case above.
        var asset = try {
            GLTFLoader().load(file)
        } catch (cause: Throwable) {
            throw Error("Error in loading ${file.path()}", cause)
        }

        try {
            if (mergeMeshes) {
                // Merging runs before empty-item removal, and each step may return a new asset, so
                // asset is reassigned after each.
                asset = ModelMerger.mergeAssetModel(asset)
            }

            if (removeEmpty) {
                asset = ModelMerger.removeEmptyItems(asset)
            }

            if (materialToRoot) {
                ModelMerger.materialToRoot(asset)
            }
        } catch (cause: Throwable) {
            throw Error("Error in prepare ${file.path()}", cause)
        }

        return asset
    }

    /**
     * Returns only the model of the asset's main scene; materialToRoot keeps its default of true.
     */
    fun loadModel(path: String, mergeMeshes: Boolean = true, removeEmpty: Boolean = true): Model {
        val asset = load(path, mergeMeshes, removeEmpty)
        return asset.scene.model
    }


    /**
     *      it is hack. All roots of model replace in one root node and this node is only root.
     *      This add valid scale, translate, rotation to root and not reproduce per node.
     *  */
    fun createAdapter(model: Model):Node {
        val root = Node()

        // Only nodes without a parent are moved, and their children travel with them. addChild
        // sets each moved node's parent to root.
        for (node in model.nodes) {
            if (node.parent == null) {
                root.addChild(node)
            }
        }
        // Cleared only after the loop, so the iteration over nodes is not disturbed.
        model.nodes.clear()
        model.nodes.add(root)
        return root
    }

    fun scaleAdapter(model: Model, scale: Float): Node {
        val root = createAdapter(model)
        root.scale.set(Vector3(scale, scale, scale))
        // Recomputes the transforms of root and all its descendants, so the new scale reaches
        // their global transforms.
        root.calculateTransforms(true)
        return root
    }

    fun fbxAdapter(model: Model, scale: Float = 1E-3f, rotate:Boolean = true): Model {
        val root = Node()

        for (node in model.nodes) {
            if (node.parent == null) {
                root.addChild(node)
            }
        }

        // With the default 1E-3f, a vertex at 1000 on an axis ends up at 1.
        root.scale.set(Vector3(scale, scale, scale))
        if (rotate){
            // Rotates the whole model 90 degrees about the X axis before the transforms are
            // recomputed.
            root.rotation.set(Quaternion().set(Vector3.X, 90f))
        }
        root.calculateTransforms(true)


        model.nodes.clear()
        model.nodes.add(root)

        return model
    }

}
