/*
 * Renders a list of 3D renderables from a configured camera into an offscreen target: a new
 * framebuffer texture, a layered texture array with one layer per frame, or whatever framebuffer
 * is already bound. Both texture paths bind their target and hand each frame to renderToCurrent.
 * That method builds a camera from the shared render settings and the frame's transform, clears
 * with the background color and draws through the model batch. It can also add a debug label and
 * copy the result into a pixmap. The label counter and the pixmap map persist across calls on the
 * same instance.
 */
package fenrador.renderer.bake

import fenrador.gdx.geometry.toVector3
import fenrador.math.vector.Vector2d
import fenrador.math.vector.Vector2f
import fenrador.renderer.RenderManager

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.TextureArray
import com.badlogic.gdx.graphics.TextureArrayData
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.RenderableProvider
import com.badlogic.gdx.graphics.g3d.utils.ShaderProvider
import com.badlogic.gdx.graphics.glutils.CustomTextureArrayData
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.FrameBufferTextureArray
import com.badlogic.gdx.math.Matrix4

import org.lwjgl.opengl.GL30

class RenderToTarget(
    val renderManager: RenderManager,
    val renderSettings: RenderSettings,
    shaderProvider: ShaderProvider,
) {
    private val modelBatch = ModelBatch(shaderProvider)
    /**
     * Its projection maps one unit to one pixel of the viewport with the origin at the bottom
     * left, so the debug label offset is in pixels.
     */
    private val spriteBatch: PolygonSpriteBatch = PolygonSpriteBatch(32).also {
        val projection = Matrix4().setToOrtho2D(0f, 0f, renderSettings.viewportSize.x.toFloat(), renderSettings.viewportSize.y.toFloat())
        it.projectionMatrix = projection
    }
    /**
     * Filled by renderToCurrent when pixmaps are enabled; rendering the same frame settings again
     * replaces its earlier pixmap.
     */
    private val pixmapMap: MutableMap<FrameSettings, Pixmap> = mutableMapOf()
    /**
     * Counts every debug label drawn by this instance and is never reset, so ids keep rising
     * across separate textures.
     */
    private var index = 0

    fun getPixmapMap(): Map<FrameSettings, Pixmap> {
        return pixmapMap
    }

    /**
     * Each call allocates its own viewport-sized framebuffer and returns that framebuffer's color
     * texture, left bound.
     */
    fun renderToTexture(instances: List<RenderableProvider>, frameSettings: FrameSettings): Texture {
        val target = FrameBuffer(
            Pixmap.Format.RGBA8888, renderSettings.viewportSize.x, renderSettings.viewportSize.y, renderSettings.hasDepth, renderSettings.hasStencil
        )
        target.bind()
        renderToCurrent(instances, frameSettings)
        target.end()
        target.colorBufferTexture.bind()
        return target.colorBufferTexture
    }

    fun renderToTextureArray(instances: List<RenderableProvider>, frameSettingsList: List<FrameSettings>): TextureArray {
        // With no frames there is nothing to draw, so an empty array is returned without creating
        // a framebuffer. Array data of no entries has no first entry to take a size from, so it is
        // given 0 x 0.
        if (frameSettingsList.isEmpty()) {
            return TextureArray(object : TextureArrayData by CustomTextureArrayData(listOf()) { override fun getWidth() = 0; override fun getHeight() = 0 })
        }
        val target = FrameBufferTextureArray(
            renderSettings.viewportSize.x,
            renderSettings.viewportSize.y,
            frameSettingsList.size,
            Pixmap.Format.RGBA8888,
            renderSettings.hasDepth,
            renderSettings.hasStencil,
            renderSettings.minFilter,
            renderSettings.magFilter,
            Texture.TextureWrap.ClampToEdge,
            Texture.TextureWrap.ClampToEdge
        )
        // bind only makes the target current; bindNextSide selects the next layer before each
        // frame is drawn, so frames fill layers in list order.
        target.bind()
        frameSettingsList.forEach { frameSettings ->
            if (!target.bindNextSide()) {
                throw Error("Invalid amount of texture layers")
            }
            renderToCurrent(instances, frameSettings)
        }
        target.end()
        target.colorBufferTexture.bind()
        // Builds the mip levels of the bound array texture from the rendered layers, so mipmapped
        // min filters have data to sample.
        GL30.glGenerateMipmap(GL30.GL_TEXTURE_2D_ARRAY)
        return target.colorBufferTexture
    }

    fun renderToCurrent(instances: List<RenderableProvider>, frameSettings: FrameSettings) {
        val camera = createCamera(renderSettings.viewportSize.toVector2d(), renderSettings.camera, frameSettings.transform)
        val originalClearColor = renderManager.clearColor
        // The background color is swapped in only for this frame's clear and put back at the end,
        // so the manager's clear color looks unchanged to the caller.
        renderManager.clearColor = renderSettings.backgroundColor

        Gdx.gl.glViewport(0, 0, renderSettings.viewportSize.x, renderSettings.viewportSize.y)
        renderManager.clear(true)

        modelBatch.begin(camera)
        modelBatch.render(instances, renderManager.environment)
        modelBatch.end()

        renderSettings.debugFont.let {
            if (renderSettings.debugMode && it != null) {
                val textOffset = Vector2f(2f, 2f)
                val layout = GlyphLayout(it, "id: ${index++}\nname: ${frameSettings.name}")

                spriteBatch.begin()
                // Drawn from its top, so it is raised by its height and descent to sit at the offset.
                it.draw(spriteBatch, layout, textOffset.x, textOffset.y + layout.height - it.descent)
                spriteBatch.end()
            }
        }
        if (renderSettings.generatePixMaps) {
            // Reads back the bound framebuffer after the model and any label are drawn, so the
            // pixmap holds the finished frame.
            val pixmap = Pixmap.createFromFrameBuffer(0, 0, renderSettings.viewportSize.x, renderSettings.viewportSize.y)
            pixmapMap[frameSettings] = pixmap
        }
        renderManager.clearColor = originalClearColor
    }

    /**
     * Frees the sprite batch. The model batch holds only the caller's shader provider, which stays.
     */
    fun dispose() {
        spriteBatch.dispose()
    }

    /**
     * Picks a perspective or orthographic camera from the settings' type, then applies the clip
     * range, viewport size and frame pose; update(true) recomputes the matrices and frustum from
     * these values.
     */
    private fun createCamera(viewport: Vector2d, camera: CameraSettings, transform: CameraTransform): Camera {
        val result = when (val type = camera.type) {
            is PerspectiveCameraType -> PerspectiveCamera().also {
                it.fieldOfView = type.fieldOfView.toFloat()
            }

            is OrthographicCameraType -> OrthographicCamera().also {
                it.zoom = type.zoom.toFloat()
            }
        }
        result.near = camera.near.toFloat()
        result.far = camera.far.toFloat()
        result.viewportWidth = viewport.x.toFloat()
        result.viewportHeight = viewport.y.toFloat()

        result.position.set(transform.position.toVector3())
        result.direction.set(transform.direction.toVector3())
        result.up.set(transform.up.toVector3())
        result.update(true)
        return result
    }
}
