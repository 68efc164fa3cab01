// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.lights

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.environment.ShadowMap
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Disposable
import kotlin.math.abs

/**
 * A directional light that renders a shadow map: between [begin] and [end] the scene is drawn with
 * [camera] (an orthographic camera looking along the light, centred on [center]) into a frame buffer
 * whose colour texture holds the depth packed as RGBA (what libGDX's DepthShader writes and its
 * DefaultShader reads back). Set it as the environment's shadowMap to let shaders use it.
 */
class DirectionalShadowLight @JvmOverloads constructor(
	shadowMapWidth: Int = 1024,
	shadowMapHeight: Int = 1024,
	viewportWidth: Float = 100f,
	viewportHeight: Float = 100f,
	near: Float = 0.1f,
	far: Float = 100f,
) : DirectionalLightEx(), ShadowMap, Disposable {
	val camera = OrthographicCamera(viewportWidth, viewportHeight).also {
		it.near = near
		it.far = far
	}
	val frameBuffer = FrameBuffer(Pixmap.Format.RGBA8888, shadowMapWidth, shadowMapHeight, true)
	val center = Vector3()
	private val depthMap = TextureDescriptor<Texture>().also {
		it.minFilter = Texture.TextureFilter.Nearest
		it.magFilter = Texture.TextureFilter.Nearest
		it.uWrap = Texture.TextureWrap.ClampToEdge
		it.vWrap = Texture.TextureWrap.ClampToEdge
	}

	fun setCenter(center: Vector3): DirectionalShadowLight {
		this.center.set(center)
		return this
	}

	/** Puts [center] midway between the camera's near and far planes and starts drawing into the map. */
	fun begin() {
		camera.direction.set(direction).nor()
		camera.up.set(if (abs(camera.direction.z) < 0.9f) Vector3.Z else Vector3.Y)
		camera.position.set(camera.direction).scl(-(camera.near + camera.far) / 2f).add(center)
		camera.update()
		frameBuffer.begin()
		// White decodes to the farthest depth, so uncovered texels cast no shadow.
		Gdx.gl.glClearColor(1f, 1f, 1f, 1f)
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT or GL20.GL_DEPTH_BUFFER_BIT)
	}

	fun end() {
		frameBuffer.end()
	}

	override fun getProjViewTrans(): Matrix4 = camera.combined

	override fun getDepthMap(): TextureDescriptor<Texture> {
		depthMap.texture = frameBuffer.colorBufferTexture
		return depthMap
	}

	override fun dispose() {
		frameBuffer.dispose()
	}
}
