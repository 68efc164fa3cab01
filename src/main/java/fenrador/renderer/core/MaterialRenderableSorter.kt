/*
 * RenderableSorter that ignores the camera and orders renderables by material id string, grouping
 * draws that share a material together.
 */
package fenrador.renderer.core

import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.utils.RenderableSorter
import com.badlogic.gdx.utils.Array

class MaterialRenderableSorter : RenderableSorter {

    override fun sort(camera: Camera, renderables: Array<Renderable>) {
        renderables.sort { one, two ->
            one.material.id.compareTo(two.material.id)
        }
    }
}
