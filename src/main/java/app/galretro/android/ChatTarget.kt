/*
 * Models a chat destination, channel or direct message, with a string key.
 */
package app.galretro.android

sealed class ChatTarget {
    data class Channel(val id: Long) : ChatTarget()
    data class Dm(val userId: Long) : ChatTarget()

    /**
     * The prefix keeps equal ids apart: Channel(5) gives "c:5", Dm(5) gives "d:5".
     */
    val key: String get() = when (this) {
        is Channel -> "c:${id}"
        is Dm -> "d:${userId}"
    }
}
