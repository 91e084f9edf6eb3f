/*
 * Defines a closed set of immutable event values that the core reports, such as login, token
 * refresh, chat traffic, presence, message edits, voice membership and disconnection. Each value
 * carries only the data for one occurrence. Because the hierarchy is sealed, a when over CoreEvent
 * can be exhaustive without an else branch, and adding a subtype forces every such when to handle
 * it.
 */
package app.galretro.core

sealed class CoreEvent {
    data class LoggedIn(
        val userId: Long,
        val username: String,
        val displayName: String?,
        val avatarUrl: String?,
        val token: String,
    ) : CoreEvent() {
        /**
         * The empty companion object gives the event type a receiver for extension functions, so
         * they can be called on the type name itself.
         */
        companion object
    }

    data class TokenRefreshed(val token: String) : CoreEvent() {
        companion object
    }

    data class AuthFailed(val message: String) : CoreEvent() {
        companion object
    }

    /**
     * Being a UInt, protocolVersion cannot hold a negative value.
     */
    data class Hello(val serverVersion: String, val protocolVersion: UInt) : CoreEvent() {
        companion object
    }

    data class Chat(val message: ChatMessage) : CoreEvent() {
        companion object
    }

    data class History(val messages: List<ChatMessage>, val hasMore: Boolean) : CoreEvent() {
        companion object
    }

    /**
     * UShort covers 0 to 65535, the full range of a network port number.
     */
    data class SessionReady(
        val channels: List<ChannelInfo>,
        val users: List<UserInfo>,
        val voicePort: UShort,
        val videoPort: UShort,
    ) : CoreEvent() {
        companion object
    }

    /**
     * Both targets are nullable, and the type itself does not enforce which of them, if either, is
     * set.
     */
    data class Typing(
        val userId: Long,
        val author: String,
        val channelId: Long?,
        val recipientId: Long?,
        val isTyping: Boolean,
    ) : CoreEvent() {
        companion object
    }

    data class UserStatus(val userId: Long, val isOnline: Boolean, val name: String?) : CoreEvent() {
        companion object
    }

    data class MessageEdited(
        val messageId: Long,
        val newContent: String,
        val updatedAtMs: Long,
    ) : CoreEvent() {
        companion object
    }

    data class MessageDeleted(val messageId: Long) : CoreEvent() {
        companion object
    }

    data class ReactionsUpdated(val messageId: Long, val reactions: List<ReactionInfo>) : CoreEvent() {
        companion object
    }

    data class VoiceParticipants(
        val channelId: Long,
        val participants: List<VoiceParticipant>,
    ) : CoreEvent() {
        companion object
    }

    data class ServerError(val message: String) : CoreEvent() {
        companion object
    }

    data class Kicked(val reason: String) : CoreEvent() {
        companion object
    }

    data class Disconnected(val reason: String) : CoreEvent() {
        companion object
    }

    /**
     * The companion on the sealed base plays the same role as those on the subtypes, as a receiver
     * for extensions on CoreEvent.
     */
    companion object
}
