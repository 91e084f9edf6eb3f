/*
 * Groups a server, username, optional token and optional last channel id.
 */
package app.galretro.android

data class ServerProfile(
    val server: String,
    val username: String,
    val token: String?,
    val lastChannelId: Long?,
)
