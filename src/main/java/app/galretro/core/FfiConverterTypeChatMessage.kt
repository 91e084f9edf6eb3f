/*
 * Encodes and decodes a ChatMessage in a ByteBuffer by handing each of its eighteen fields to the
 * converter for that field's type. read, allocationSize and write all walk the fields in the same
 * order, so that order is the byte layout: read consumes exactly what write produced.
 * allocationSize lets a caller size the buffer before write fills it.
 */
package app.galretro.core

import java.nio.ByteBuffer

/**
 * Holds no state. The shared field order across its three methods is the rule to keep, so adding,
 * removing or moving a field means changing all three together.
 */
public object FfiConverterTypeChatMessage: FfiConverterRustBuffer<ChatMessage> {
    /**
     * Each converter call advances buf past the field it read. Kotlin evaluates named arguments in
     * the order they are written here, so the values are pulled from the buffer in wire order even
     * though they are passed by name.
     */
    override fun read(buf: ByteBuffer): ChatMessage {
        return ChatMessage(
            id = FfiConverterLong.read(buf),
            channelId = FfiConverterOptionalLong.read(buf),
            recipientId = FfiConverterOptionalLong.read(buf),
            userId = FfiConverterLong.read(buf),
            author = FfiConverterString.read(buf),
            avatarUrl = FfiConverterOptionalString.read(buf),
            avatarColor = FfiConverterOptionalString.read(buf),
            accentColor = FfiConverterOptionalString.read(buf),
            content = FfiConverterString.read(buf),
            createdAtMs = FfiConverterLong.read(buf),
            isEdited = FfiConverterBoolean.read(buf),
            isBot = FfiConverterBoolean.read(buf),
            parentId = FfiConverterOptionalLong.read(buf),
            parentAuthor = FfiConverterOptionalString.read(buf),
            parentContent = FfiConverterOptionalString.read(buf),
            attachments = FfiConverterSequenceTypeAttachmentInfo.read(buf),
            reactions = FfiConverterSequenceTypeReactionInfo.read(buf),
            rich = FfiConverterSequenceTypeRichItem.read(buf),
        )
    }

    /**
     * Returns the number of bytes write will emit, as the sum of each field converter's own size.
     * A buffer sized from this must fit everything write puts into it, so every field written must
     * also be counted here.
     */
    override fun allocationSize(value: ChatMessage) = (
            FfiConverterLong.allocationSize(value.id) +
            FfiConverterOptionalLong.allocationSize(value.channelId) +
            FfiConverterOptionalLong.allocationSize(value.recipientId) +
            FfiConverterLong.allocationSize(value.userId) +
            FfiConverterString.allocationSize(value.author) +
            FfiConverterOptionalString.allocationSize(value.avatarUrl) +
            FfiConverterOptionalString.allocationSize(value.avatarColor) +
            FfiConverterOptionalString.allocationSize(value.accentColor) +
            FfiConverterString.allocationSize(value.content) +
            FfiConverterLong.allocationSize(value.createdAtMs) +
            FfiConverterBoolean.allocationSize(value.isEdited) +
            FfiConverterBoolean.allocationSize(value.isBot) +
            FfiConverterOptionalLong.allocationSize(value.parentId) +
            FfiConverterOptionalString.allocationSize(value.parentAuthor) +
            FfiConverterOptionalString.allocationSize(value.parentContent) +
            FfiConverterSequenceTypeAttachmentInfo.allocationSize(value.attachments) +
            FfiConverterSequenceTypeReactionInfo.allocationSize(value.reactions) +
            FfiConverterSequenceTypeRichItem.allocationSize(value.rich)
    )

    /**
     * Writes fields in the same order read takes them. Nullable fields and the three lists go
     * through their own converters, which handle null values and list contents.
     */
    override fun write(value: ChatMessage, buf: ByteBuffer) {
        FfiConverterLong.write(value.id, buf)
        FfiConverterOptionalLong.write(value.channelId, buf)
        FfiConverterOptionalLong.write(value.recipientId, buf)
        FfiConverterLong.write(value.userId, buf)
        FfiConverterString.write(value.author, buf)
        FfiConverterOptionalString.write(value.avatarUrl, buf)
        FfiConverterOptionalString.write(value.avatarColor, buf)
        FfiConverterOptionalString.write(value.accentColor, buf)
        FfiConverterString.write(value.content, buf)
        FfiConverterLong.write(value.createdAtMs, buf)
        FfiConverterBoolean.write(value.isEdited, buf)
        FfiConverterBoolean.write(value.isBot, buf)
        FfiConverterOptionalLong.write(value.parentId, buf)
        FfiConverterOptionalString.write(value.parentAuthor, buf)
        FfiConverterOptionalString.write(value.parentContent, buf)
        FfiConverterSequenceTypeAttachmentInfo.write(value.attachments, buf)
        FfiConverterSequenceTypeReactionInfo.write(value.reactions, buf)
        FfiConverterSequenceTypeRichItem.write(value.rich, buf)
    }
}
