/*
 * Gives converters that serialize through RustBuffer default lift and lower that route through the
 * buffer-level helpers.
 */
package app.galretro.core

public interface FfiConverterRustBuffer<KotlinType>: FfiConverter<KotlinType, RustBuffer.ByValue> {
    override fun lift(value: RustBuffer.ByValue): KotlinType {
        return liftFromRustBuffer(value)
    }
    override fun lower(value: KotlinType) = lowerIntoRustBuffer(value)
}
