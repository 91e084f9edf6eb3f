/*
 * Holds one attachment's id, name, type, unsigned size and URLs; its thumbnail URL is optional.
 */
package app.galretro.core

data class AttachmentInfo (
    var `id`: kotlin.Long,
    var `filename`: kotlin.String,
    var `fileType`: kotlin.String,
    var `size`: kotlin.ULong,
    var `url`: kotlin.String,
    var `thumbnailUrl`: kotlin.String?
) {
    companion object
}
