/*
 * Passes avatar bytes to the activity's client, returning nothing.
 */
package app.galretro.android

suspend fun MainActivity.uploadAvatarBytes(name: String, mime: String, bytes: ByteArray) {
    client.uploadAvatar(name, mime, bytes)
}
