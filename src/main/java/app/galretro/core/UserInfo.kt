/*
 * A mutable user record: id, name, optional avatar and colour strings, online flag, unread count
 * and recent-DM flag.
 */
package app.galretro.core

data class UserInfo (
    var `id`: kotlin.Long, 
    var `name`: kotlin.String, 
    var `avatarUrl`: kotlin.String?, 
    var `avatarColor`: kotlin.String?, 
    var `accentColor`: kotlin.String?, 
    var `isOnline`: kotlin.Boolean, 
    var `unreadCount`: kotlin.Long, 
    var `isRecentDm`: kotlin.Boolean
) {
    companion object
}
