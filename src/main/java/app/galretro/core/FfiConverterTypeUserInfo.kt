/*
 * Converts a UserInfo to and from a byte buffer as eight fields in a fixed order: id, name, three
 * optional strings, a flag, unreadCount and a second flag. read, allocationSize and write each
 * follow this same order. The buffer holds no field names or count, so only the position of a
 * value tells which field it belongs to.
 */
package app.galretro.core

import java.nio.ByteBuffer

public object FfiConverterTypeUserInfo: FfiConverterRustBuffer<UserInfo> {
    override fun read(buf: ByteBuffer): UserInfo {
        // Values are taken positionally in write's order. If two of the optional strings were
        // swapped here, the data would still decode, but the values would land in the wrong
        // fields.
        return UserInfo(
            FfiConverterLong.read(buf),
            FfiConverterString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterOptionalString.read(buf),
            FfiConverterBoolean.read(buf),
            FfiConverterLong.read(buf),
            FfiConverterBoolean.read(buf),
        )
    }

    override fun allocationSize(value: UserInfo) = (
            FfiConverterLong.allocationSize(value.`id`) +
            FfiConverterString.allocationSize(value.`name`) +
            FfiConverterOptionalString.allocationSize(value.`avatarUrl`) +
            FfiConverterOptionalString.allocationSize(value.`avatarColor`) +
            FfiConverterOptionalString.allocationSize(value.`accentColor`) +
            FfiConverterBoolean.allocationSize(value.`isOnline`) +
            FfiConverterLong.allocationSize(value.`unreadCount`) +
            FfiConverterBoolean.allocationSize(value.`isRecentDm`)
    )

    override fun write(value: UserInfo, buf: ByteBuffer) {
            FfiConverterLong.write(value.`id`, buf)
            FfiConverterString.write(value.`name`, buf)
            FfiConverterOptionalString.write(value.`avatarUrl`, buf)
            FfiConverterOptionalString.write(value.`avatarColor`, buf)
            FfiConverterOptionalString.write(value.`accentColor`, buf)
            FfiConverterBoolean.write(value.`isOnline`, buf)
            FfiConverterLong.write(value.`unreadCount`, buf)
            FfiConverterBoolean.write(value.`isRecentDm`, buf)
    }
}
