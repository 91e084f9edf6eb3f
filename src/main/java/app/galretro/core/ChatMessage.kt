/*
 * Carries one chat message with the author's display data, its content and flags, an optional
 * summary of the message it replies to, and its attachments, reactions and rich items.
 */
package app.galretro.core

data class ChatMessage (
    var `id`: kotlin.Long,
    var `channelId`: kotlin.Long?,
    var `recipientId`: kotlin.Long?,
    var `userId`: kotlin.Long,
    var `author`: kotlin.String,
    var `avatarUrl`: kotlin.String?,
    var `avatarColor`: kotlin.String?,
    var `accentColor`: kotlin.String?,
    var `content`: kotlin.String,
    var `createdAtMs`: kotlin.Long,
    var `isEdited`: kotlin.Boolean,
    var `isBot`: kotlin.Boolean,
    var `parentId`: kotlin.Long?,
    var `parentAuthor`: kotlin.String?,
    var `parentContent`: kotlin.String?,
    var `attachments`: List<AttachmentInfo>,
    var `reactions`: List<ReactionInfo>,
    var `rich`: List<RichItem>
) {
    /**
     * The empty companion object lets other code attach extension functions to
     * ChatMessage.Companion.
     */
    companion object
}
