/*
 * Frame buffer whose color attachment is a texture array, one layer for each builder layer, with
 * optional depth and stencil render buffers. During construction, the base class calls
 * createTexture and then attachFrameBufferColorTexture, so both methods read their settings
 * through bufferBuilder and the texture field. To render into each layer, call bind(), then call
 * bindNextSide() until it returns false; each true result leaves the next layer attached to
 * COLOR_ATTACHMENT0.
 */
package com.badlogic.gdx.graphics.glutils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL30
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.TextureArray
import com.badlogic.gdx.utils.GdxRuntimeException

class FrameBufferTextureArray(val builder: FrameBufferTextureArrayBuilder) : GLFrameBuffer<TextureArray>(builder) {
    constructor(
        width: Int,
        height: Int,
        layersAmount: Int,
        format: Pixmap.Format,
        hasDepth: Boolean,
        hasStencil: Boolean,
        minFilter: Texture.TextureFilter,
        magFilter: Texture.TextureFilter,
        uWrap: Texture.TextureWrap,
        vWrap: Texture.TextureWrap,
    ) : this(
        FrameBufferTextureArrayBuilder(
            width,
            height,
            layersAmount,
            format,
            hasDepth,
            hasStencil,
            minFilter,
            magFilter,
            uWrap,
            vWrap
        )
    )

    /**
     * bind() resets this to -1, so the first bindNextSide() after it attaches layer 0.
     */
    private var currentLayer = 0
    // No initializer: it would run after the base constructor and wipe what createTexture set.
    private lateinit var texture: TextureArray

    // Called from the base constructor, before the builder property is assigned
    override fun createTexture(attachmentSpec: FrameBufferTextureAttachmentSpec): TextureArray {
        // The cast holds because the primary constructor only accepts a
        // FrameBufferTextureArrayBuilder.
        val arrayBuilder = bufferBuilder as FrameBufferTextureArrayBuilder
        val result = TextureArray(
            CustomTextureArrayData(
                (1..arrayBuilder.layerAmount).map {
                    GLOnlyTextureData(
                        arrayBuilder.width,
                        arrayBuilder.height,
                        0,
                        attachmentSpec.internalFormat,
                        attachmentSpec.format,
                        attachmentSpec.type
                    )
                }
            )
        )

        result.setFilter(arrayBuilder.minFilter, arrayBuilder.magFilter)
        result.setWrap(arrayBuilder.uWrap, arrayBuilder.vWrap)

        // bindSide reads this field while the base constructor attaches the texture, so it must be
        // set before returning.
        texture = result
        return result
    }

    override fun disposeColorTexture(colorTexture: TextureArray) {
        colorTexture.dispose()
    }

    override fun attachFrameBufferColorTexture(texture: TextureArray) {
        val arrayBuilder = bufferBuilder as FrameBufferTextureArrayBuilder
        // Each call replaces the layer at COLOR_ATTACHMENT0, so with 3 layers the loop binds 0, 1
        // and 2, and layer 2 stays attached.
        for (i in 0 until arrayBuilder.layerAmount)
            bindSide(i)
    }

    public override fun bind() {
        currentLayer = -1
        super.bind()
    }

    fun bindNextSide(): Boolean {
        // This throws only when currentLayer is already at or past layerAmount, for example when
        // layerAmount is 0.
        if (currentLayer >= builder.layerAmount) throw GdxRuntimeException("No remaining sides.")
        // With 3 layers, the calls after bind() return true for layers 0, 1 and 2, then false.
        if (currentLayer == builder.layerAmount - 1) return false
        currentLayer++

        bindSide(currentLayer)
        return true
    }

    protected fun bindSide(layer: Int) {
        // Attaches mip level 0 of the given layer to the currently bound frame buffer.
        Gdx.gl30.glFramebufferTextureLayer(GL30.GL_FRAMEBUFFER, GL30.GL_COLOR_ATTACHMENT0, texture.textureObjectHandle, 0, layer)
    }
}
