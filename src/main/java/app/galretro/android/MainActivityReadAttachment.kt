/*
 * Turns a content URI into upload data, falling back to a generic binary type and a fixed name
 * when the provider reports none.
 */
package app.galretro.android

import android.net.Uri
import android.provider.OpenableColumns

// Returns the file's bytes, display name and MIME type.
suspend fun MainActivity.readAttachment(uri: Uri): Triple<ByteArray, String, String> {
    val resolver = contentResolver
    val mime = resolver.getType(uri) ?: "application/octet-stream"
    var name = "upload"
    // A null cursor, an empty result or a missing display-name column leaves the default name in
    // place.
    resolver.query(uri, null, null, null, null)?.use { cursor ->
        val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && column >= 0) {
            name = cursor.getString(column)
        }
    }
    // The whole stream is buffered in memory; a null stream throws IllegalStateException.
    val bytes = resolver.openInputStream(uri)?.use { it.readBytes() }
        ?: error("could not read file")
    return Triple(bytes, name, mime)
}
