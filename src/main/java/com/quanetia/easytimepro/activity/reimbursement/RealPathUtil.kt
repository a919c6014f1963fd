package com.quanetia.easytimepro.activity.reimbursement

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.MediaStore

/**
 * The file path behind a picture picked from the gallery, read from MediaStore's DATA column; null
 * when the provider does not give one.
 */
object RealPathUtil {

    fun getRealPathFromURIAPI11to18(context: Context, uri: Uri): String? = dataColumn(context, uri, null, null)

    fun getRealPathFromURIAPI19(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A document of the media provider: "image:42" is row 42 of the images.
            val id = DocumentsContract.getDocumentId(uri).substringAfter(':')
            return dataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media._ID + "=?", arrayOf(id))
        }
        return dataColumn(context, uri, null, null)
    }

    private fun dataColumn(context: Context, uri: Uri, selection: String?, args: Array<String>?): String? =
        context.contentResolver.query(uri, arrayOf(MediaStore.Images.Media.DATA), selection, args, null)?.use {
            if (it.moveToFirst()) it.getString(it.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)) else null
        }
}
