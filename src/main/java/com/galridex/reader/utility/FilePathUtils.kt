/*
 * Resolves a picked URI to a file path: a file URI gives its own path, and a content URI asks the
 * content resolver for the media DATA column.
 */
package com.galridex.reader.utility

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

/** The file behind a picked image's URI. */
object FilePathUtils {

    /** The file path of a file: URI, or the media store's path of a content: URI; null when unknown. */
    fun getPath(context: Context, uri: Uri): String? {
        if ("file".equals(uri.scheme, ignoreCase = true)) return uri.path
        // use closes the cursor on every path, including the early return. A null cursor, a
        // missing column or an empty cursor all end at the null below.
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use { cursor ->
            val column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA)
            if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
        }
        return null
    }
}
