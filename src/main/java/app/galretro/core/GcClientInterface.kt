/*
 * Declares the client's operations: session setup and teardown, messaging and history, uploads and
 * fetches, reactions, profile settings, and voice. None is a suspend function, and only upload,
 * fetch and four voice methods return a value; the rest return Unit. Each method has a checksum
 * under its snake_case name that uniffiCheckApiChecksums compares against the loaded library, so
 * this set of methods must stay in step with that list.
 */
package app.galretro.core

public interface GcClientInterface {
    
    public fun `connect`(`server`: kotlin.String, `username`: kotlin.String, `password`: kotlin.String)
    
    public fun `connectWithToken`(`server`: kotlin.String, `token`: kotlin.String)
    
    public fun `register`(`server`: kotlin.String, `username`: kotlin.String, `password`: kotlin.String, `displayName`: kotlin.String?)
    
    public fun `logout`()
    
    public fun `disconnect`()
    
    /**
     * sendMessage and sendMessageInner take identical parameters; channelId and recipientId are
     * both nullable, so the type alone does not require either one.
     */
    public fun `sendMessage`(`channelId`: kotlin.Long?, `recipientId`: kotlin.Long?, `content`: kotlin.String, `parentId`: kotlin.Long?, `parentAuthor`: kotlin.String?, `parentContent`: kotlin.String?, `attachments`: List<AttachmentInfo>)
    
    public fun `sendMessageInner`(`channelId`: kotlin.Long?, `recipientId`: kotlin.Long?, `content`: kotlin.String, `parentId`: kotlin.Long?, `parentAuthor`: kotlin.String?, `parentContent`: kotlin.String?, `attachments`: List<AttachmentInfo>)
    
    public fun `requestHistory`(`channelId`: kotlin.Long, `beforeId`: kotlin.Long?)
    
    public fun `requestPrivateHistory`(`otherUserId`: kotlin.Long, `beforeId`: kotlin.Long?)
    
    /**
     * Returns an AttachmentInfo, the same type sendMessage takes in its attachments list.
     */
    public fun `upload`(`filename`: kotlin.String, `mime`: kotlin.String, `data`: kotlin.ByteArray): AttachmentInfo
    
    public fun `uploadAvatar`(`filename`: kotlin.String, `mime`: kotlin.String, `data`: kotlin.ByteArray)
    
    public fun `fetch`(`url`: kotlin.String): kotlin.ByteArray
    
    public fun `sendTypingDm`(`recipientId`: kotlin.Long, `isTyping`: kotlin.Boolean)
    
    public fun `sendTyping`(`channelId`: kotlin.Long, `isTyping`: kotlin.Boolean)
    
    public fun `markRead`(`channelId`: kotlin.Long)
    
    public fun `addReaction`(`messageId`: kotlin.Long, `emoji`: kotlin.String)
    
    public fun `removeReaction`(`messageId`: kotlin.Long, `emoji`: kotlin.String)
    
    public fun `setDisplayName`(`displayName`: kotlin.String)
    
    public fun `setIdentityColor`(`color`: kotlin.String)
    
    public fun `editMessage`(`messageId`: kotlin.Long, `newContent`: kotlin.String)
    
    public fun `deleteMessage`(`messageId`: kotlin.Long)
    
    public fun `voiceJoin`(`channelId`: kotlin.Long)
    
    public fun `voiceLeave`()
    
    public fun `voiceIsActive`(): kotlin.Boolean
    
    public fun `voiceSelfTransmitting`(): kotlin.Boolean
    
    public fun `voiceSetMuted`(`muted`: kotlin.Boolean)
    
    public fun `voiceSetDeafened`(`deafened`: kotlin.Boolean)
    
    public fun `voiceSpeaking`(): List<kotlin.Long>
    
    public fun `voiceSetUserMuted`(`userId`: kotlin.Long, `muted`: kotlin.Boolean)
    
    public fun `voiceSetUserVolume`(`userId`: kotlin.Long, `volume`: kotlin.Float)
    
    /**
     * Samples travel as List<Short>, so each 16-bit value is boxed on the JVM; voicePullPlayback
     * returns audio in the same form.
     */
    public fun `voicePushCapture`(`pcm`: List<kotlin.Short>)
    
    public fun `voicePullPlayback`(): List<kotlin.Short>
    
    public fun `voiceSetPttEnabled`(`enabled`: kotlin.Boolean)
    
    public fun `voiceSetPttActive`(`active`: kotlin.Boolean)
    
    public fun `voiceSetVadSensitivity`(`sensitivity`: kotlin.Int)
    
    /**
     * An empty companion that extension functions can target as GcClientInterface.Companion.
     */
    companion object
    
}
