/*
 * Draws renderables carrying an ImposterModel material attribute, using one of three shader
 * programs chosen for each renderable. begin stores the camera and context. Each render call first
 * runs bind, which picks the program, sets render state and uniforms, and records the renderable
 * and program. The private render then draws the mesh and remembers it. end unbinds that mesh and
 * clears the stored context, so begin must run again before the next draw.
 */
package fenrador.renderer.imposter

import fenrador.file.FileReference
import fenrador.misc.time.getTimeMs
import fenrador.renderer.shader.ShaderBuilder
import fenrador.renderer.shadow.DiscardAlphaTestAttribute
import com.badlogic.gdx.graphics.Camera
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Mesh
import com.badlogic.gdx.graphics.g3d.Renderable
import com.badlogic.gdx.graphics.g3d.Shader
import com.badlogic.gdx.graphics.g3d.utils.RenderContext
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import net.mgsx.gltf.scene3d.lights.DirectionalShadowLight

class ImposterShader() : Shader {
    private var receiveShadow: Boolean = false

    /**
     * The imposter source is built twice, the second time with shadowMapFlag for the pass that
     * receives shadows.
     */
    private val defaultShader = ShaderBuilder.build(FileReference.classpath("shaders/imposter"))
    private val withShadowShader = ShaderBuilder.build(FileReference.classpath("shaders/imposter"), setOf("shadowMapFlag"))
    private val shadowCreatorShader = ShaderBuilder.build(FileReference.classpath("shaders/imposterShadow"))

    private val startTime = getTimeMs()
    private var currentCamera: Camera? = null
    private var currentContext: RenderContext? = null
    private var currentRenderable: Renderable? = null
    private var currentProgram: ShaderProgram? = null
    private var currentMesh: Mesh? = null

    override fun dispose() {
        defaultShader.dispose()
        withShadowShader.dispose()
        shadowCreatorShader.dispose()
    }

    override fun init() {

    }

    override fun begin(camera: Camera?, context: RenderContext?) {
        if (camera == null || context == null) return

        currentContext = context
        currentCamera = camera
    }

    private fun bind(renderable: Renderable) {
        // Cleared first, so a renderable that is not bound below draws nothing.
        currentRenderable = null
        val context = currentContext ?: return
        val camera = currentCamera ?: return
        val environment = renderable.environment ?: return
        val shadowMap = environment.shadowMap
        val shadowLight = shadowMap as? DirectionalShadowLight

        // Renderables without an ImposterModel attribute get no program binding or uniforms here,
        // and are not drawn.
        val imposterModel = renderable.material.get(ImposterModel.imposterAttribute) as? ImposterModel ?: return


        // It is a shadow pass when the camera is the directional shadow light's own camera.
        // Otherwise the shadow-receiving program is used if the environment has such a light, and
        // the default program if not.
        val shadowIteration = shadowLight != null && shadowLight.camera == camera
        val program = if (shadowIteration) {
            shadowCreatorShader
        } else {
            if (shadowLight == null) {
                defaultShader
            } else {
                withShadowShader
            }
        }

        val vertical = imposterModel.settings.vertical
        val horizontal = imposterModel.settings.horizontal

        program.bind()

        context.setCullFace(GL20.GL_BACK)
        context.setDepthTest(GL20.GL_LEQUAL)

        program.setUniformf("u_camera_position", camera.position)
        program.setUniformi("u_imposter_texture_array", context.textureBinder.bind(imposterModel.textureArray))
        // Seconds since this shader was constructed, e.g. 2500 ms elapsed gives 2.5.
        val time = (getTimeMs() - startTime) * 0.001f
        program.setUniformf("u_time", time)
        program.setUniformf("u_wind_strength", 0f)

        // In the shadow pass blending is off, and the world transform is multiplied into a copy so
        // camera.combined stays unchanged.
        if (shadowIteration) {
            context.setBlending(false, GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA)

            val projectionViewWorld = camera.combined.cpy()
            projectionViewWorld.mul(renderable.worldTransform)

            program.setUniformMatrix("u_projection_view_world_transposed", projectionViewWorld)
        } else {
            // In the color pass only projection-view is sent, with blending for premultiplied
            // alpha.
            context.setBlending(true, GL20.GL_ONE, GL20.GL_ONE_MINUS_SRC_ALPHA)

            program.setUniformMatrix("u_projection_view_transposed", camera.combined)
        }


        val material = renderable.material

        val discardAlphaTestAttribute =
            material.get(DiscardAlphaTestAttribute::class.java, DiscardAlphaTestAttribute.ID)
        // Falls back to 0.2 when the material has no DiscardAlphaTestAttribute.
        program.setUniformf("u_discard_alpha_test_threshold", discardAlphaTestAttribute?.threshold ?: 0.2f)

        // lastFrame is frames minus one, e.g. 8 frames gives 7, and the RangeInfo check keeps it
        // at zero or above.
        program.setUniformf("u_vertical.lastFrame", (vertical.frames - 1).toFloat())
        program.setUniformf("u_vertical.minAngle", vertical.minAngle.toFloat())
        program.setUniformf("u_vertical.maxAngle", vertical.maxAngle.toFloat())

        program.setUniformf("u_horizontal.lastFrame", (horizontal.frames - 1).toFloat())
        program.setUniformf("u_horizontal.minAngle", horizontal.minAngle.toFloat())
        program.setUniformf("u_horizontal.maxAngle", horizontal.maxAngle.toFloat())



        currentRenderable = renderable
        currentProgram = program
    }

    /**
     * Draws nothing if bind left currentRenderable null, otherwise the mesh's whole index range,
     * and keeps the mesh so end can unbind it.
     */
    private fun render() {
        val program = currentProgram ?: return
        val mesh = currentRenderable?.meshPart?.mesh ?: return

        mesh.bind(program)
        mesh.render(program, GL20.GL_TRIANGLES, 0, mesh.numIndices, false)
        currentMesh = mesh
    }

    /**
     * Only the last drawn mesh is unbound, and currentCamera is left as it is.
     */
    private fun unbind() {
        val program = currentProgram
        val mesh = currentMesh

        if (mesh != null && program != null) {
            mesh.unbind(program)
        }

        currentMesh = null
        currentProgram = null
        currentRenderable = null
        currentContext = null
    }

    override fun render(renderable: Renderable?) {
        if (renderable == null) return
        bind(renderable)
        render()
    }

    override fun end() {
        unbind()
    }

    /**
     * Equal only to itself, this shader ranks above any other shader and below null.
     */
    override fun compareTo(other: Shader?): Int {
        if (other == null) return -1
        return if (other == this) 0 else 1
    }

    /**
     * Accepts only renderables whose shader field is this very instance.
     */
    override fun canRender(instance: Renderable?): Boolean {
        return instance?.shader == this
    }

}
