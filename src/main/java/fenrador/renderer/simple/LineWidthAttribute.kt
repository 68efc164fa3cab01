/*
 * Libgdx material attribute carrying a line width value; every instance shares the one type id
 * registered below.
 */
package fenrador.renderer.simple

import com.badlogic.gdx.graphics.g3d.Attribute

data class LineWidthAttribute(val value: Float) : Attribute(ID) {
    companion object  {
        val ID = register("lineWidth");
    }
    override fun compareTo(other: Attribute) = (other.type - type).toInt();
    override fun copy(): Attribute = LineWidthAttribute(value);
}
