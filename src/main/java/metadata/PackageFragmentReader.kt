/*
 * Reads a version header from a stream and, only when that version is compatible, parses the rest
 * of the stream as a package fragment with the builtins extensions registered.
 */
package metadata

import java.io.InputStream
import kotlin.reflect.jvm.internal.impl.metadata.ProtoBuf
import kotlin.reflect.jvm.internal.impl.metadata.builtins.BuiltInsProtoBuf
import kotlin.reflect.jvm.internal.impl.protobuf.ExtensionRegistryLite

fun InputStream.readPackageFragment(): Pair<ProtoBuf.PackageFragment?, MetadataVersion> {
    // use closes the stream on return or on throw, so callers cannot read from it afterwards.
    use {
        val metadataVersion = MetadataVersion.read(it)
        val message = if (metadataVersion.isCompatible()) {
            val extensionRegistry = ExtensionRegistryLite.newInstance().apply {
                BuiltInsProtoBuf.registerAllExtensions(this)
            }
            ProtoBuf.PackageFragment.parseFrom(it, extensionRegistry)
        } else {
            null
        }
        return message to metadataVersion
    }
}
