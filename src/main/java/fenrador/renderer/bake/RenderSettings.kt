/*
 * Bundles what a render needs: the camera, background color, viewport size, texture filters,
 * pixmap and debug options, with depth on and stencil off by default.
 */
package fenrador.renderer.bake

import fenrador.math.vector.Vector2i
import fenrador.math.vector.Vector4d

import com.badlogic.gdx.graphics.Texture.TextureFilter
import com.badlogic.gdx.graphics.g2d.BitmapFont

data class RenderSettings (
	val camera: CameraSettings,
	val backgroundColor: Vector4d,
	val viewportSize: Vector2i,
	val minFilter: TextureFilter,
	val magFilter: TextureFilter,
	val generatePixMaps: Boolean,
	val debugFont: BitmapFont?,
	val debugMode: Boolean,
	val hasDepth: Boolean = true,
	val hasStencil: Boolean = false
)
