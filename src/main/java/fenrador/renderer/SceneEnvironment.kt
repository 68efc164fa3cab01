/*
 * Sets up a ready-made scene for a `RenderManager`: an orbital camera, image-based lighting and a
 * skybox, all loaded from internal assets under `environment/`. `default` applies the three in
 * that order. `shadow` builds a shadow renderer with a new directional light and default settings.
 * The lighting and skybox objects are created and not kept, so whatever they do to the manager
 * happens in their constructors.
 */
package fenrador.renderer

import fenrador.math.SphericalCoordinated
import fenrador.renderer.camera.createOrbitalCameraController
import fenrador.renderer.light.ImageBasedLighting
import fenrador.renderer.misc.SkyBox
import fenrador.renderer.shadow.ShadowRender
import fenrador.renderer.shadow.ShadowRenderSettings
import fenrador.scene.camera.orbital.OrbitalCameraController
import fenrador.scene.camera.orbital.OrbitalCameraInputSettings
import fenrador.scene.camera.orbital.OrbitalCameraTransformSettings

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight
import com.badlogic.gdx.graphics.glutils.FacedCubemapData
import com.badlogic.gdx.graphics.glutils.KTXTextureData

object SceneEnvironment {
	fun default(renderManager: RenderManager) {
		orbitalCamera(renderManager)
		imageBasedLighting(renderManager)
		skybox(renderManager)
	}

	fun shadow(renderManager: RenderManager): ShadowRender {
		// Returns the renderer to the caller, unlike the other helpers, so the caller decides how
		// it is held.
		return ShadowRender(renderManager, DirectionalLight(), ShadowRenderSettings())
	}

	fun orbitalCamera(
		renderManager: RenderManager,
		inputSettings: OrbitalCameraInputSettings = OrbitalCameraInputSettings(),
		transformSettings: OrbitalCameraTransformSettings = OrbitalCameraTransformSettings()
	): OrbitalCameraController {
		val result = createOrbitalCameraController(renderManager, inputSettings, transformSettings)

		// The starting offset uses 10.0, π/4 (45°) and 0.0 as its three spherical components.
		result.transformer.offset = SphericalCoordinated(10.0, Math.PI / 4f, 0.0)
		return result
	}

	fun imageBasedLighting(renderManager: RenderManager) {
		// Built from a BRDF lookup texture, the manager's shared environment, six irradiance faces
		// and a radiance KTX file.
		ImageBasedLighting(
			Texture(Gdx.files.internal("environment/brdfLUT.png")),
			renderManager.environment,
			FacedCubemapData(
				Gdx.files.internal("environment/irradiance_posx.jpg"),
				Gdx.files.internal("environment/irradiance_negx.jpg"),
				Gdx.files.internal("environment/irradiance_posy.jpg"),
				Gdx.files.internal("environment/irradiance_negy.jpg"),
				Gdx.files.internal("environment/irradiance_posz.jpg"),
				Gdx.files.internal("environment/irradiance_negz.jpg"),
			),
			KTXTextureData(Gdx.files.internal("environment/radiance.ktx"), false)
		)
	}

	fun skybox(renderManager: RenderManager) {
		// The manager is passed in so the skybox can attach itself; the six faces follow the same
		// +X to −Z order as the irradiance map.
		SkyBox(
			renderManager,
			Cubemap(
				FacedCubemapData(
					Gdx.files.internal("environment/skybox_posx.jpg"),
					Gdx.files.internal("environment/skybox_negx.jpg"),
					Gdx.files.internal("environment/skybox_posy.jpg"),
					Gdx.files.internal("environment/skybox_negy.jpg"),
					Gdx.files.internal("environment/skybox_posz.jpg"),
					Gdx.files.internal("environment/skybox_negz.jpg"),
				)
			)
		)
	}


}
