/*
 * Collects uniform setters for one ShaderProgram. Each setter pairs a uniform name with a lambda
 * that reads a value of the matching type from an InputType. Every registration method builds a
 * setter against the same program and appends it, so the list keeps registration order. A setter
 * skips its uniform when the lambda returns null.
 */
package fenrador.renderer.shader

import fenrador.renderer.shader.setter.ColorSetter
import fenrador.renderer.shader.setter.FloatSetter
import fenrador.renderer.shader.setter.Matrix3Setter
import fenrador.renderer.shader.setter.Matrix4Setter
import fenrador.renderer.shader.setter.TextureSetter
import fenrador.renderer.shader.setter.Vector2Setter
import fenrador.renderer.shader.setter.Vector3Setter

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g3d.utils.TextureDescriptor
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.math.Matrix3
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3

class ShaderSetterList<InputType>(val program: ShaderProgram) {
    /**
     * Public and mutable; names are not checked, so registering one name twice keeps both setters.
     */
    val setters = mutableListOf<ShaderSetter<InputType>>()

    fun float(name: String, provider: (InputType) -> Float?) {
        setters += FloatSetter(program, name, provider)
    }

    fun matrix3(name: String, provider: (InputType) -> Matrix3?) {
        setters += Matrix3Setter(program, name, provider)
    }

    fun matrix4(name: String, provider: (InputType) -> Matrix4?) {
        setters += Matrix4Setter(program, name, provider)
    }

    fun vector3(name: String, provider: (InputType) -> Vector3?) {
        setters += Vector3Setter(program, name, provider)
    }

    fun vector2(name: String, provider: (InputType) -> Vector2?) {
        setters += Vector2Setter(program, name, provider)
    }

    fun color(name: String, provider: (InputType) -> Color?) {
        setters += ColorSetter(program, name, provider)
    }

    /**
     * The texture lambda yields a descriptor instead of a value; the setter binds it and writes
     * the resulting unit index.
     */
    fun texture(name: String, provider: (InputType) -> TextureDescriptor<Texture>?) {
        setters += TextureSetter(program, name, provider)
    }
}
