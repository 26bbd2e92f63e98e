/*
 * Models a list of version numbers read from a stream, and checks it against 1.0.7 using the
 * compatibility rule of the BinaryVersion it extends.
 */
package metadata

import java.io.DataInputStream
import java.io.InputStream
import kotlin.reflect.jvm.internal.impl.metadata.deserialization.BinaryVersion

class MetadataVersion(vararg numbers: Int) : BinaryVersion(*numbers) {
    companion object {
        @JvmField
        val VERSION_1_0_7 = MetadataVersion(1, 0, 7)

        @JvmField
        val UNKNOWN = MetadataVersion()

        // reads the number count followed by the version numbers
        fun read(stream: InputStream): MetadataVersion {
            val dataStream = DataInputStream(stream)
            // Reads a big-endian int count, then that many ints; a count of 0 or less gives no
            // numbers, because the range 1..n is then empty.
            val numbers = (1..dataStream.readInt()).map { dataStream.readInt() }.toIntArray()
            return MetadataVersion(*numbers)
        }
    }

    /**
     * Compatibility is judged against VERSION_1_0_7 through isCompatibleTo.
     */
    fun isCompatible(): Boolean {
        return isCompatibleTo(VERSION_1_0_7)
    }
}
