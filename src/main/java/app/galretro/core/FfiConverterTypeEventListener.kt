/*
 * Passes EventListener objects across the native boundary as 8-byte values: lowering stores the
 * listener in handleMap and sends the resulting handle, while lifting or reading wraps an incoming
 * value in EventListenerImpl.
 */
package app.galretro.core

import com.sun.jna.Pointer
import java.nio.ByteBuffer

public object FfiConverterTypeEventListener : FfiConverter<EventListener, Pointer> {
  internal val handleMap = UniffiHandleMap<EventListener>()

  override fun lower(value: EventListener): Pointer = Pointer(handleMap.insert(value))

  override fun lift(value: Pointer): EventListener = EventListenerImpl(value)

  override fun read(buf: ByteBuffer) = lift(Pointer(buf.getLong()))

  override fun allocationSize(value: EventListener) = 8UL

  override fun write(value: EventListener, buf: ByteBuffer) {
    buf.putLong(Pointer.nativeValue(lower(value)))
  }
}
