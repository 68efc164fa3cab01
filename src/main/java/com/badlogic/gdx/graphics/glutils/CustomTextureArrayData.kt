/*
 * Builds the layers of a texture array from several texture data sources in the fixed RGBA8888
 * format. prepare() must run first: it prepares each source and checks that all of them have the
 * same width and height. consumeTextureArrayData() then fills each layer by its list index, either
 * by handing a Custom source the array target or by uploading its pixmap into that layer. Width
 * and height come from the first source, which prepare() has matched against all the others.
 */
package com.badlogic.gdx.graphics.glutils

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.GL30
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.TextureArrayData
import com.badlogic.gdx.graphics.TextureData
import com.badlogic.gdx.utils.GdxRuntimeException

/** [TextureArrayData] implementation to create a TextureArray from multiple images. Requires at least OpenGl ES 3.0. See
 * [TextureArray]  */
class CustomTextureArrayData(val textureDataList: List<TextureData>) : TextureArrayData {
    /**
     * Every layer is uploaded in this format, and getInternalFormat and getGLType are derived from
     * it.
     */
    private val format: Pixmap.Format = Pixmap.Format.RGBA8888
    private var prepared: Boolean = false
    private val depth: Int = textureDataList.size



    override fun getDepth(): Int {
        return depth
    }

    override fun isPrepared(): Boolean {
        return prepared
    }

    override fun prepare() {
        // The -1 sentinel marks that no size has been read yet, so the first source sets the size
        // every later source must match; for example, 64x64 followed by 64x32 throws.
        if (prepared) return
        var width = -1
        var height = -1
        for (data in textureDataList) {
            if (!data.isPrepared) data.prepare()
            if (width == -1) {
                width = data.width
                height = data.height
            } else if (width != data.width || height != data.height) {
                throw GdxRuntimeException("Error whilst preparing TextureArray: TextureArray Textures must have equal dimensions.")
            }
        }
        // This is set only after the whole loop succeeds, so a size mismatch leaves the data
        // unprepared.
        prepared = true
    }

    override fun consumeTextureArrayData() {
        for (i in textureDataList.indices) {
            if (textureDataList[i].type == TextureData.TextureDataType.Custom) {
                // Custom sources load themselves against the array target, so there is no pixmap
                // to convert or upload.
                textureDataList[i].consumeCustomData(GL30.GL_TEXTURE_2D_ARRAY)
                continue
            }
            var pixmap: Pixmap = textureDataList[i].consumePixmap()
            var disposePixmap = textureDataList[i].disposePixmap()
            // A pixmap in another format is redrawn into an RGBA8888 copy with blending off, so
            // source pixels, alpha included, are copied unchanged. The copy is always disposed
            // after the upload.
            if (format != pixmap.format) {
                val tmp = Pixmap(pixmap.width, pixmap.height, format)
                tmp.setBlending(Pixmap.Blending.None)
                tmp.drawPixmap(pixmap, 0, 0, 0, 0, pixmap.width, pixmap.height)
                if (textureDataList[i].disposePixmap()) {
                    pixmap.dispose()
                }
                pixmap = tmp
                disposePixmap = true
            }
            // Uploads mip level 0 at offset 0,0 into layer i, with a depth of one layer.
            Gdx.gl30.glTexSubImage3D(
                GL30.GL_TEXTURE_2D_ARRAY,
                0,
                0,
                0,
                i,
                pixmap.width,
                pixmap.height,
                1,
                pixmap.glInternalFormat,
                pixmap.glType,
                pixmap.pixels
            )
            if (disposePixmap) {
                pixmap.dispose()
            }
        }
    }

    override fun getWidth(): Int {
        // Reads the first source, so the list must not be empty.
        return textureDataList[0].width
    }

    override fun getHeight(): Int {
        return textureDataList[0].height
    }

    override fun getInternalFormat(): Int {
        return Pixmap.Format.toGlFormat(format)
    }

    override fun getGLType(): Int {
        return Pixmap.Format.toGlType(format)
    }

    override fun isManaged(): Boolean {
        // The array counts as managed only if every source is; an empty list counts as managed.
        for (data in textureDataList) {
            if (!data.isManaged) return false
        }
        return true
    }
}
