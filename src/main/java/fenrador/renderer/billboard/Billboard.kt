/*
 * Holds a material, its UV region and a 2D size for one billboard.
 */
package fenrador.renderer.billboard

import fenrador.math.axis_aligned.Box2d
import fenrador.math.vector.Vector2d

import com.badlogic.gdx.graphics.g3d.Material

data class Billboard(val material: Material, val uvArea: Box2d, val size: Vector2d)
