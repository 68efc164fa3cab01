/*
 * Adds one white directional light, aimed along the given direction (default Vector3d.ONE), to the
 * shared Environment on construction, and removes it from the environment on dispose.
 */
package fenrador.renderer.light

import fenrador.gdx.geometry.toVector3
import fenrador.math.vector.Vector3d
import fenrador.misc.DisposableHolder
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight

class LightComponent(val environment: Environment, direction : Vector3d = Vector3d.ONE) : DisposableHolder() {
    val light = DirectionalLight()

    init {
        light.color.set(Color.WHITE)
        light.setDirection(direction.toVector3())
        environment.add(light)
    }
    override fun dispose() {
        environment.remove(light)
        super.dispose()
    }
}
