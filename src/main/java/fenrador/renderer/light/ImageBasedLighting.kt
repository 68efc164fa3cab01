/*
 * Turns a BRDF lookup texture and two sets of cubemap data into image-based lighting for an
 * Environment. The constructor builds an irradiance and a radiance cubemap and writes them into
 * the environment. It also writes the LUT and a white ambient light. dispose releases both
 * cubemaps and the LUT, which the environment still references, so it must not be rendered
 * afterwards.
 */
package fenrador.renderer.light

import fenrador.misc.DisposableHolder
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Cubemap
import com.badlogic.gdx.graphics.CubemapData
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import net.mgsx.gltf.scene3d.attributes.PBRCubemapAttribute
import net.mgsx.gltf.scene3d.attributes.PBRTextureAttribute

class ImageBasedLighting(val brdfLUT: Texture, environment: Environment, irradianceData: CubemapData, radianceData: CubemapData) : DisposableHolder() {
    val irradianceMap = Cubemap(irradianceData)
    val radianceMap = Cubemap(radianceData)

    init {
        // Only the radiance map gets mipmap minification; the irradiance map keeps the default
        // filtering.
        radianceMap.setFilter(Texture.TextureFilter.MipMap, Texture.TextureFilter.Linear);
        environment.set(ColorAttribute.createAmbientLight(Color.WHITE))
        environment.set(PBRTextureAttribute(PBRTextureAttribute.BRDFLUTTexture, brdfLUT))
        environment.set(PBRCubemapAttribute.createSpecularEnv(radianceMap))
        environment.set(PBRCubemapAttribute.createDiffuseEnv(irradianceMap))
    }

    override fun dispose() {
        super.dispose()
        irradianceMap.dispose()
        radianceMap.dispose()
        // The LUT is received from the caller, but this object disposes it, so the caller must not
        // dispose or reuse it.
        brdfLUT.dispose()
    }
}
