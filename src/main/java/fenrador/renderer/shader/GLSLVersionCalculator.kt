/*
 * Chooses GLSL 3.30 on desktop and GLSL ES 3.10 on any other application type, checked again on
 * each read.
 */
package fenrador.renderer.shader

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx

object GLSLVersionCalculator {
    val preferredVersion: GLSLVersion
        get() = if (Gdx.app.type == Application.ApplicationType.Desktop) GLSLVersion.GL_3_30 else GLSLVersion.GL_ES_3_10
}
