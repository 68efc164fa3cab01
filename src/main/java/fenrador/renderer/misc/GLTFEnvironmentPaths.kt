/*
 * Holds the default internal path prefixes and BRDF texture path read by GLTFEnvironment.
 */
package fenrador.renderer.misc

@Deprecated("Use SceneEnvironment")
class GLTFEnvironmentPaths(
	val environmentPath: String = "textures/environment/environment_",
	val diffusePath: String = "textures/diffuse/diffuse_",
	val specularPath: String = "textures/specular/specular_",
	val brdfPath: String = "textures/brdfLUT.png"
)
