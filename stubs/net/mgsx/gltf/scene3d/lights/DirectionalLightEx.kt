// Stand-in for gdx-gltf (not served by any registry here): only the members this project calls.
package net.mgsx.gltf.scene3d.lights

import com.badlogic.gdx.graphics.g3d.environment.DirectionalLight

/** A directional light with a brightness factor; libGDX's own shaders ignore [intensity]. */
open class DirectionalLightEx : DirectionalLight() {
	var intensity: Float = 1f
}
