package com.quanetia.easytimepro.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream

/**
 * Shrinks pictures before they are shown or sent.
 */
object BitmapHelper {
    private const val MAX_SIDE = 800f
    private const val MAX_BYTES = 100 * 1024

    /** The picture re-encoded as JPEG, at the highest quality that keeps it under 100 KB. */
    fun compressImage(image: Bitmap): Bitmap? {
        val out = ByteArrayOutputStream()
        var quality = 100
        image.compress(Bitmap.CompressFormat.JPEG, quality, out)
        while (out.size() > MAX_BYTES && quality > 10) {
            out.reset()
            quality -= 10
            image.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size())
    }

    /** The picture in the file at path, scaled down so that its longer side is about 800 pixels. */
    fun getImage(path: String?): Bitmap? {
        if (path == null) return null
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val longer = maxOf(options.outWidth, options.outHeight)
        options.inSampleSize = if (longer > MAX_SIDE) (longer / MAX_SIDE).toInt() else 1
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }
}
