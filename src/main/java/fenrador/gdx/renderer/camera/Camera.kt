/*
 * Optionally normalises the camera's up vector before libGDX's update.
 */
package fenrador.gdx.renderer.camera

import com.badlogic.gdx.graphics.Camera

fun Camera.update(updateFrustum: Boolean, normalizeUp: Boolean) {
	if (normalizeUp) normalizeUp()
	update(updateFrustum)
}
