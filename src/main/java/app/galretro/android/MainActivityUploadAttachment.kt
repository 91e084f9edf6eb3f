/*
 * Forwards the bytes to the activity's client and returns its AttachmentInfo.
 */
package app.galretro.android

import app.galretro.core.AttachmentInfo

suspend fun MainActivity.uploadAttachment(name: String, mime: String, bytes: ByteArray): AttachmentInfo =
    client.upload(name, mime, bytes)
