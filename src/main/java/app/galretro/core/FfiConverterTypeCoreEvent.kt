/*
 * Encodes and decodes the sealed CoreEvent variants to and from a flat byte buffer. Every value
 * starts with a 4-byte integer tag, from 1 (Hello) to 16 (Disconnected), followed by that
 * variant's fields, each handled by its own converter. read dispatches on the tag, allocationSize
 * predicts how many bytes write will need, and write emits the tag and then the fields. All three
 * methods must agree on tag numbers and field order, and so must whatever produces or consumes
 * these bytes on the other side; moving one field in one place corrupts every field read after it.
 */
package app.galretro.core

import java.nio.ByteBuffer

object FfiConverterTypeCoreEvent : FfiConverterRustBuffer<CoreEvent> {
  /**
   * Consumes the tag, then reads the fields in exactly the order write emitted them, advancing the
   * buffer's position as it goes. For example, a tag of 9 reads one Long and yields MessageDeleted
   * with that id. A tag of 0, 17 or any other unlisted value throws a RuntimeException before any
   * field is read.
   */
  override fun read(buf: ByteBuffer): CoreEvent =
      when (buf.getInt()) {
        1 ->
            CoreEvent.Hello(
                serverVersion = FfiConverterString.read(buf),
                protocolVersion = FfiConverterUInt.read(buf),
            )
        // LoggedIn mixes required and nullable fields: displayName and avatarUrl go through the
        // optional-string converter, so they are encoded differently from the required username
        // and token beside them.
        2 ->
            CoreEvent.LoggedIn(
                userId = FfiConverterLong.read(buf),
                username = FfiConverterString.read(buf),
                displayName = FfiConverterOptionalString.read(buf),
                avatarUrl = FfiConverterOptionalString.read(buf),
                token = FfiConverterString.read(buf),
            )
        // Both lists are read whole, channels first and users second, before the two port numbers,
        // which use the unsigned 16-bit converter.
        3 ->
            CoreEvent.SessionReady(
                channels = FfiConverterSequenceTypeChannelInfo.read(buf),
                users = FfiConverterSequenceTypeUserInfo.read(buf),
                voicePort = FfiConverterUShort.read(buf),
                videoPort = FfiConverterUShort.read(buf),
            )
        // Here name is nullable, unlike author in Typing, so it uses the optional-string
        // converter.
        4 ->
            CoreEvent.UserStatus(
                userId = FfiConverterLong.read(buf),
                isOnline = FfiConverterBoolean.read(buf),
                name = FfiConverterOptionalString.read(buf),
            )
        5 ->
            CoreEvent.VoiceParticipants(
                channelId = FfiConverterLong.read(buf),
                participants = FfiConverterSequenceTypeVoiceParticipant.read(buf),
            )
        // Chat hands its whole payload to the ChatMessage converter, so its layout after the tag
        // is whatever that converter defines.
        6 -> CoreEvent.Chat(message = FfiConverterTypeChatMessage.read(buf))
        // The list of messages is read first and only then the hasMore flag, so where the flag
        // sits depends on where the list ends.
        7 ->
            CoreEvent.History(
                messages = FfiConverterSequenceTypeChatMessage.read(buf),
                hasMore = FfiConverterBoolean.read(buf),
            )
        8 ->
            CoreEvent.MessageEdited(
                messageId = FfiConverterLong.read(buf),
                newContent = FfiConverterString.read(buf),
                updatedAtMs = FfiConverterLong.read(buf),
            )
        9 -> CoreEvent.MessageDeleted(messageId = FfiConverterLong.read(buf))
        10 ->
            CoreEvent.ReactionsUpdated(
                messageId = FfiConverterLong.read(buf),
                reactions = FfiConverterSequenceTypeReactionInfo.read(buf),
            )
        // Typing carries both channelId and recipientId as optional Longs, each read on its own;
        // isTyping comes last, after both.
        11 ->
            CoreEvent.Typing(
                userId = FfiConverterLong.read(buf),
                author = FfiConverterString.read(buf),
                channelId = FfiConverterOptionalLong.read(buf),
                recipientId = FfiConverterOptionalLong.read(buf),
                isTyping = FfiConverterBoolean.read(buf),
            )
        // Tags 12 through 16 each carry a single String, so on the wire they differ only by their
        // tag; mapping a tag to the wrong variant would still decode without error.
        12 -> CoreEvent.TokenRefreshed(token = FfiConverterString.read(buf))
        13 -> CoreEvent.AuthFailed(message = FfiConverterString.read(buf))
        14 -> CoreEvent.ServerError(message = FfiConverterString.read(buf))
        15 -> CoreEvent.Kicked(reason = FfiConverterString.read(buf))
        16 -> CoreEvent.Disconnected(reason = FfiConverterString.read(buf))
        else -> throw RuntimeException("invalid enum value, something is very wrong!!")
      }

  /**
   * Adds 4 bytes for the tag to the size each field's converter reports, so a MessageDeleted needs
   * 4 plus whatever FfiConverterLong returns for its id. The result is an unsigned ULong and must
   * match the bytes write emits for the same value. Because this when is an expression with no
   * else branch, every CoreEvent variant needs a case here.
   */
  override fun allocationSize(value: CoreEvent) =
      when (value) {
        is CoreEvent.Hello ->
            (4UL + FfiConverterString.allocationSize(value.serverVersion) +
                    FfiConverterUInt.allocationSize(value.protocolVersion))
        is CoreEvent.LoggedIn ->
            (4UL + FfiConverterLong.allocationSize(value.userId) +
                    FfiConverterString.allocationSize(value.username) +
                    FfiConverterOptionalString.allocationSize(value.displayName) +
                    FfiConverterOptionalString.allocationSize(value.avatarUrl) +
                    FfiConverterString.allocationSize(value.token))
        is CoreEvent.SessionReady ->
            (4UL + FfiConverterSequenceTypeChannelInfo.allocationSize(value.channels) +
                    FfiConverterSequenceTypeUserInfo.allocationSize(value.users) +
                    FfiConverterUShort.allocationSize(value.voicePort) +
                    FfiConverterUShort.allocationSize(value.videoPort))
        is CoreEvent.UserStatus ->
            (4UL + FfiConverterLong.allocationSize(value.userId) +
                    FfiConverterBoolean.allocationSize(value.isOnline) +
                    FfiConverterOptionalString.allocationSize(value.name))
        is CoreEvent.VoiceParticipants ->
            (4UL + FfiConverterLong.allocationSize(value.channelId) +
                    FfiConverterSequenceTypeVoiceParticipant.allocationSize(value.participants))
        is CoreEvent.Chat -> 4UL + FfiConverterTypeChatMessage.allocationSize(value.message)
        is CoreEvent.History ->
            (4UL + FfiConverterSequenceTypeChatMessage.allocationSize(value.messages) +
                    FfiConverterBoolean.allocationSize(value.hasMore))
        is CoreEvent.MessageEdited ->
            (4UL + FfiConverterLong.allocationSize(value.messageId) +
                    FfiConverterString.allocationSize(value.newContent) +
                    FfiConverterLong.allocationSize(value.updatedAtMs))
        is CoreEvent.MessageDeleted -> 4UL + FfiConverterLong.allocationSize(value.messageId)
        is CoreEvent.ReactionsUpdated ->
            (4UL + FfiConverterLong.allocationSize(value.messageId) +
                    FfiConverterSequenceTypeReactionInfo.allocationSize(value.reactions))
        is CoreEvent.Typing ->
            (4UL + FfiConverterLong.allocationSize(value.userId) +
                    FfiConverterString.allocationSize(value.author) +
                    FfiConverterOptionalLong.allocationSize(value.channelId) +
                    FfiConverterOptionalLong.allocationSize(value.recipientId) +
                    FfiConverterBoolean.allocationSize(value.isTyping))
        is CoreEvent.TokenRefreshed -> 4UL + FfiConverterString.allocationSize(value.token)
        is CoreEvent.AuthFailed -> 4UL + FfiConverterString.allocationSize(value.message)
        is CoreEvent.ServerError -> 4UL + FfiConverterString.allocationSize(value.message)
        is CoreEvent.Kicked -> 4UL + FfiConverterString.allocationSize(value.reason)
        is CoreEvent.Disconnected -> 4UL + FfiConverterString.allocationSize(value.reason)
      }

  override fun write(value: CoreEvent, buf: ByteBuffer) {
    when (value) {
      is CoreEvent.Hello -> {
        // The tag written here must be the number that read maps back to Hello; the same pairing
        // holds for every putInt below.
        buf.putInt(1)
        FfiConverterString.write(value.serverVersion, buf)
        FfiConverterUInt.write(value.protocolVersion, buf)
      }
      is CoreEvent.LoggedIn -> {
        buf.putInt(2)
        FfiConverterLong.write(value.userId, buf)
        FfiConverterString.write(value.username, buf)
        FfiConverterOptionalString.write(value.displayName, buf)
        FfiConverterOptionalString.write(value.avatarUrl, buf)
        FfiConverterString.write(value.token, buf)
      }
      is CoreEvent.SessionReady -> {
        buf.putInt(3)
        FfiConverterSequenceTypeChannelInfo.write(value.channels, buf)
        FfiConverterSequenceTypeUserInfo.write(value.users, buf)
        FfiConverterUShort.write(value.voicePort, buf)
        FfiConverterUShort.write(value.videoPort, buf)
      }
      is CoreEvent.UserStatus -> {
        buf.putInt(4)
        FfiConverterLong.write(value.userId, buf)
        FfiConverterBoolean.write(value.isOnline, buf)
        FfiConverterOptionalString.write(value.name, buf)
      }
      is CoreEvent.VoiceParticipants -> {
        buf.putInt(5)
        FfiConverterLong.write(value.channelId, buf)
        FfiConverterSequenceTypeVoiceParticipant.write(value.participants, buf)
      }
      is CoreEvent.Chat -> {
        buf.putInt(6)
        FfiConverterTypeChatMessage.write(value.message, buf)
      }
      is CoreEvent.History -> {
        buf.putInt(7)
        FfiConverterSequenceTypeChatMessage.write(value.messages, buf)
        FfiConverterBoolean.write(value.hasMore, buf)
      }
      is CoreEvent.MessageEdited -> {
        buf.putInt(8)
        FfiConverterLong.write(value.messageId, buf)
        FfiConverterString.write(value.newContent, buf)
        FfiConverterLong.write(value.updatedAtMs, buf)
      }
      is CoreEvent.MessageDeleted -> {
        buf.putInt(9)
        FfiConverterLong.write(value.messageId, buf)
      }
      is CoreEvent.ReactionsUpdated -> {
        buf.putInt(10)
        FfiConverterLong.write(value.messageId, buf)
        FfiConverterSequenceTypeReactionInfo.write(value.reactions, buf)
      }
      is CoreEvent.Typing -> {
        buf.putInt(11)
        FfiConverterLong.write(value.userId, buf)
        FfiConverterString.write(value.author, buf)
        FfiConverterOptionalLong.write(value.channelId, buf)
        FfiConverterOptionalLong.write(value.recipientId, buf)
        FfiConverterBoolean.write(value.isTyping, buf)
      }
      is CoreEvent.TokenRefreshed -> {
        buf.putInt(12)
        FfiConverterString.write(value.token, buf)
      }
      is CoreEvent.AuthFailed -> {
        buf.putInt(13)
        FfiConverterString.write(value.message, buf)
      }
      is CoreEvent.ServerError -> {
        buf.putInt(14)
        FfiConverterString.write(value.message, buf)
      }
      is CoreEvent.Kicked -> {
        // Kicked and Disconnected both write one reason String, so only the tag, 15 or 16, tells
        // them apart.
        buf.putInt(15)
        FfiConverterString.write(value.reason, buf)
      }
      is CoreEvent.Disconnected -> {
        buf.putInt(16)
        FfiConverterString.write(value.reason, buf)
      }
    }
  }
}
