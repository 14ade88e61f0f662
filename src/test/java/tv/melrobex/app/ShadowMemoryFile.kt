package tv.melrobex.app

import android.os.MemoryFile
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * MemoryFile in heap memory: Robolectric's SharedMemory needs java.io opened to it (JVM flags
 * --add-opens java.base/java.io and --add-exports java.base/jdk.internal.access).
 */
@Implements(MemoryFile::class)
class ShadowMemoryFile {
  private var bytes = ByteArray(0)

  @Implementation fun __constructor__(name: String?, length: Int) { bytes = ByteArray(length) }

  @Implementation fun length() = bytes.size

  @Implementation fun readBytes(buffer: ByteArray, srcOffset: Int, destOffset: Int, count: Int): Int {
    bytes.copyInto(buffer, destOffset, srcOffset, srcOffset + count)
    return count
  }

  @Implementation fun writeBytes(buffer: ByteArray, srcOffset: Int, destOffset: Int, count: Int) {
    buffer.copyInto(bytes, destOffset, srcOffset, srcOffset + count)
  }

  @Implementation fun close() { bytes = ByteArray(0) }
}
