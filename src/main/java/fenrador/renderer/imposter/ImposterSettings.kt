/*
 * Holds one imposter's rendering parameters, among them a horizontal and a vertical angle range
 * whose frame counts must be positive.
 */
package fenrador.renderer.imposter

import fenrador.math.vector.Vector2i
import fenrador.math.vector.Vector3d
import com.badlogic.gdx.graphics.g2d.BitmapFont

class ImposterSettings(
    val textureSize: Vector2i,
    val rotationCenter: Vector3d,
    val cameraRange: Double,
    val horizontal: RangeInfo,
    val vertical: RangeInfo,
    val hasDepth: Boolean,
    val hasStencil: Boolean,
    val debugMode: Boolean,
    val debugFont: BitmapFont?
) {
    class RangeInfo(val minAngle: Double, val maxAngle: Double, val frames: Int) {
        init {
            if (frames <= 0) {
                throw Error("frames must be positive number")
            }
        }
    }

    /**
     * The total frame count over both axes, e.g. 8 horizontal by 4 vertical frames gives 32.
     */
    val textureAmount: Int get() = vertical.frames * horizontal.frames

}
