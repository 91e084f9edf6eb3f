/*
 * Describes one channel: its name, an optional description, text, voice and private flags, a
 * position and an unsigned unread count.
 */
package app.galretro.core

data class ChannelInfo (
    var `id`: kotlin.Long,
    var `name`: kotlin.String,
    var `description`: kotlin.String?,
    var `isText`: kotlin.Boolean,
    var `isVoice`: kotlin.Boolean,
    var `isPrivate`: kotlin.Boolean,
    var `position`: kotlin.Int,
    var `unreadCount`: kotlin.UInt
) {
    companion object
}
