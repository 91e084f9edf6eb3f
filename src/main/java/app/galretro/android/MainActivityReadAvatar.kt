/*
 * Follows the same steps as the attachment reader, but its defaults assume a PNG image when no
 * type or name is reported.
 */
package app.galretro.android

import android.net.Uri
import android.provider.OpenableColumns

// Returns the image's bytes, display name and MIME type.
suspend fun MainActivity.readAvatar(uri: Uri): Triple<ByteArray, String, String> {
    val resolver = contentResolver
    val mime = resolver.getType(uri) ?: "image/png"
    var name = "avatar.png"
    // A null cursor, no rows or an absent column keeps avatar.png as the name.
    resolver.query(uri, null, null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && column >= 0) {
            name = cursor.getString(column)
        }
    }
    // The entire image is held in memory; a null stream throws IllegalStateException.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("could not read image")
    return Triple(bytes, name, mime)
}
