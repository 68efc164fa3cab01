/*
 * Bakes imposter textures by rendering the given providers from a grid of orbital camera positions
 * around settings.rotationCenter into a texture array. prepare builds the positions and render
 * settings and constructs OrbitalRenderToTextureArray from them. build wraps the resulting array
 * in an ImposterModel, while buildPixmap requests pixmaps and frees the array.
 */
package fenrador.renderer.imposter

import fenrador.math.SphericalCoordinated
import fenrador.math.color.Color
import fenrador.math.vector.Vector4d
import fenrador.misc.max
import fenrador.renderer.RenderManager
import fenrador.renderer.bake.CameraSettings
import fenrador.renderer.bake.OrbitalRenderToTextureArray
import fenrador.renderer.bake.OrthographicCameraType
import fenrador.renderer.bake.RenderSettings
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture.TextureFilter
import com.badlogic.gdx.graphics.g3d.RenderableProvider

class ImposterFactory(val renderManager: RenderManager, val providers: List<RenderableProvider>, val settings: ImposterSettings) {


    fun build(): ImposterModel {
        val baking = prepare(false)
        return ImposterModel(baking.outputTextureArray, settings)
    }

    fun buildPixmap(): Collection<Pixmap> {
        val baking = prepare(true)
        // Only the pixmaps are wanted here, so the texture array is freed and just the pixmap list
        // is returned.
        baking.outputTextureArray.dispose()
        return baking.outputPixmapList
    }

    private fun createCameraSettings(): CameraSettings {
        val range = settings.cameraRange
        // The orthographic zoom is the range divided by the larger texture side: a range of 10
        // with a 512x256 texture gives 10/512, about 0.0195.
        val zoom = 1.0 / settings.textureSize.run { max(x, y) } * range
        return CameraSettings(OrthographicCameraType(zoom), 1.0, range * 2.0)
    }

    private fun prepare(generatePixMaps: Boolean): OrbitalRenderToTextureArray {
        val positions = mutableListOf<SphericalCoordinated>()

        // Vertical steps form the outer loop, so positions run row by row with the horizontal
        // angle varying fastest, at index vStep * horizontal.frames + hStep.
        repeat(settings.vertical.frames) { vStep ->
            repeat(settings.horizontal.frames) { hStep ->
                val hAngle = if (settings.horizontal.frames == 1) {
                    // A single frame uses minAngle alone, which also avoids dividing by frames - 1
                    // = 0.
                    settings.horizontal.minAngle
                } else {
                    // Angles are spaced evenly from minAngle to maxAngle with both ends included:
                    // 0 to 90 over 4 frames gives 0, 30, 60 and 90.
                    settings.horizontal.minAngle + (settings.horizontal.maxAngle - settings.horizontal.minAngle) * hStep / (settings.horizontal.frames - 1).toFloat()
                }

                val vAngle = if (settings.vertical.frames == 1) {
                    settings.vertical.minAngle
                } else {
                    settings.vertical.minAngle + (settings.vertical.maxAngle - settings.vertical.minAngle) * vStep / (settings.vertical.frames - 1).toFloat()
                }
                positions += SphericalCoordinated(settings.cameraRange, vAngle, hAngle)
            }
        }

        // Debug mode clears to blue; otherwise the background is black with zero alpha.
        val clearColor = if (settings.debugMode) {
            Color.BLUE.toColor4d()
        } else {
            Color.BLACK.setAlpha(0).toColor4d()
        }

        // The returned object's renderer is disposed before returning, and callers use only its
        // output texture array and pixmap list.
        return OrbitalRenderToTextureArray(
            renderManager,
            RenderSettings(
                createCameraSettings(),
                clearColor,
                settings.textureSize,
                TextureFilter.MipMapNearestLinear,
                TextureFilter.Linear,
                generatePixMaps,
                settings.debugFont,
                settings.debugMode,
                settings.hasDepth,
                settings.hasStencil
            ),
            renderManager.mainShaderProvider,
            providers,
            settings.rotationCenter,
            positions
        ).also { it.renderer.dispose() }
    }
}
