/*
 * Renders a depth pass from the directional light's point of view into an offscreen buffer and
 * exposes the result to the scene's environment as a texture attribute. Each pre-render signal
 * from the render manager calls renderShadow, which places the orthographic camera behind the
 * shadow center along the light direction. It then has the render manager draw depth into the
 * buffer and records the count and time in the render statistics. Settings changes go through the
 * storage signal to updateAll, which rebuilds the buffer only when its size or format differ and
 * refreshes the camera and texture descriptor. Until updateAll has run once, no buffer exists and
 * each pass returns ZERO.
 */
package fenrador.renderer.shadow

import fenrador.gdx.geometry.set
import fenrador.gdx.geometry.toVector3f
import fenrador.misc.DisposableHolder
import fenrador.renderer.RenderManager
import fenrador.renderer.core.RenderedAmountAndTime
import fenrador.signals.then
import fenrador.signals.concrete.StorageSignal

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.Texture.TextureFilter
import com.badlogic.gdx.graphics.Texture.TextureWrap
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3

import kotlin.time.TimeSource

class ShadowRender(
    val renderManager: RenderManager,
    val light: DirectionalLight,
    settings: ShadowRenderSettings
) : DisposableHolder() {
    val settingsObserver = StorageSignal<ShadowRenderSettings>(settings)
    val camera = OrthographicCamera()

    /**
     * Gates both the per-frame pass and whether the shadow texture attribute sits in the
     * environment; setActive keeps the two in step.
     */
    private var isActive: Boolean = true

    private val environment = renderManager.environment
    private var frameBuffer: ShadowFrameBuffer? = null
    /**
     * One descriptor instance is shared with every ShadowTextureAttribute built here, so updateAll
     * can swap the texture in place without re-adding the attribute.
     */
    private val textureDesc = TextureDescriptor<Texture>()
    private val center = Vector3()

    var settings: ShadowRenderSettings
        get() = settingsObserver.value
        set(value) {
            settingsObserver.value = value
        }

    init {
        renderManager.environment.add(light)

        renderManager.onPreRender.then(components) {
            renderManager.statistic.append(renderShadow())
        }
        settingsObserver.then(components) {
            updateAll()
        }
        environment.set(ShadowTextureAttribute(textureDesc))
    }

    private fun updateAll() {
        val settings = settingsObserver.value

        var frameBuffer = frameBuffer

        // For example, changing only viewSize keeps the existing buffer, while going from 512x512
        // to 1024x1024, or changing the format, disposes it and allocates a new one.
        if (frameBuffer == null
            || frameBuffer.width != settings.textureSize.x
            || frameBuffer.height != settings.textureSize.y
            || frameBuffer.format != settings.textureFormat
        ) {
            frameBuffer?.dispose()

            frameBuffer = ShadowFrameBuffer(
                settings.textureFormat,
                settings.textureSize.x,
                settings.textureSize.y
            )
            this.frameBuffer = frameBuffer
        }

        camera.viewportWidth = settings.viewSize.x.toFloat()
        camera.viewportHeight = settings.viewSize.y.toFloat()
        camera.near = 1f
        // The camera sits viewRange / 2 + 1 behind the center, so with viewRange 100 the depth
        // slice runs from 1 to 101 and the center lies at its middle.
        camera.far = 1f + settings.viewRange
        camera.update(true);

        textureDesc.magFilter = TextureFilter.Nearest;
        textureDesc.minFilter = TextureFilter.Nearest;
        textureDesc.vWrap = TextureWrap.ClampToEdge;
        textureDesc.uWrap = TextureWrap.ClampToEdge;
        textureDesc.texture = frameBuffer.colorBufferTexture;
    }


    private fun renderShadow(): RenderedAmountAndTime {
        if (!isActive) {
            return RenderedAmountAndTime.ZERO
        }

        val frameBuffer = frameBuffer ?: return RenderedAmountAndTime.ZERO
        val start = TimeSource.Monotonic.markNow()

        // This is the camera's own matrix object, and the update inside begin refreshes it in
        // place, so the attribute sees this frame's transform.
        val projViewTrans = camera.combined
        // Replaced every frame so shaders read the light transform matching the depth map being
        // drawn.
        environment.set(ShadowLightAttribute(projViewTrans))
        // begin and end must bracket the depth draw, because end disables the scissor test and
        // unbinds the buffer.
        begin(frameBuffer);
        val statistic = renderManager.renderDepth(camera)
        end(frameBuffer);

        val time = start.elapsedNow()

        return RenderedAmountAndTime(time, statistic)
    }

    /**
     * Returns early on an unchanged value to avoid re-adding or removing the attribute needlessly.
     */
    fun setActive(value: Boolean) {
        if (isActive == value) {
            return
        }

        isActive = value

        if (value) {
            environment.set(ShadowTextureAttribute(textureDesc))
        } else {
            environment.remove(ShadowTextureAttribute.ID)
        }
    }

    fun setCenter(center: Vector3?): ShadowRender {
        this.center.set(center)
        return this
    }

    fun setCenter(x: Float, y: Float, z: Float): ShadowRender {
        center.set(x, y, z)
        return this
    }


    protected fun updateCameraTransform() {
        //  TODO: Each Up and Direction of Light must be non-parallel

        val position = center.toVector3f() - light.direction.toVector3f().normalize() * (settings.viewRange * 0.5f + 1f);

        camera.position.set(position)
        camera.direction.set(light.direction).nor()
        camera.up.set(settings.viewUp)
        camera.normalizeUp()

        camera.update()
    }

    fun begin(frameBuffer: ShadowFrameBuffer) {
        updateCameraTransform()

        frameBuffer.begin()

        Gdx.gl.glViewport(0, 0, frameBuffer.width, frameBuffer.height)
        // Clearing to white leaves every texel that receives no geometry at the clear value.
        Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST);

        // The one-pixel inset keeps the outer ring at the clear color, so ClampToEdge sampling
        // outside the map reads that cleared border.
        Gdx.gl.glScissor(1, 1, frameBuffer.width - 2, frameBuffer.height - 2);
    }

    fun end(frameBuffer: ShadowFrameBuffer) {
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST)
        frameBuffer.end()
    }

    fun getProjViewTrans(): Matrix4 {
        return camera.combined
    }

    val depthMap: TextureDescriptor<*>
        get() = textureDesc

    /**
     * Removes the light and the texture attribute from the shared environment as well as freeing
     * the buffer.
     */
    override fun dispose() {
        this.frameBuffer?.dispose()
        frameBuffer = null
        environment.remove(light)
        environment.remove(ShadowTextureAttribute.ID)
        super.dispose()
    }
}
