/*
 * Holds the size, layer count, format, filtering and wrapping for a FrameBufferTextureArray, and
 * registers its attachments when constructed. build() passes this builder to the frame buffer,
 * which reads the settings during its own construction.
 */
package com.badlogic.gdx.graphics.glutils

import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture.TextureFilter
import com.badlogic.gdx.graphics.Texture.TextureWrap

class FrameBufferTextureArrayBuilder(
    width: Int,
    height: Int,
    val layerAmount: Int,
    val format: Pixmap.Format,
    val hasDepth: Boolean,
    val hasStencil: Boolean,
    val minFilter: TextureFilter,
    val magFilter: TextureFilter,
    val uWrap: TextureWrap,
    val vWrap: TextureWrap,
) :
    GLFrameBuffer.GLFrameBufferBuilder<FrameBufferTextureArray?>(width, height) {
    public override fun build(): FrameBufferTextureArray {
        return FrameBufferTextureArray(this)
    }

    /**
     * Runs at construction, so the color, depth and stencil attachments are registered before
     * build() can be called; depth and stencil are plain render buffers, not array layers.
     */
    init {
        // Add standard color texture
        addBasicColorTextureAttachment(format)

        // Add optional depth render buffer attachments
        if (hasDepth) {
            addBasicDepthRenderBuffer()
        }
        if (hasStencil) {
            addBasicStencilRenderBuffer()
        }
    }
}
