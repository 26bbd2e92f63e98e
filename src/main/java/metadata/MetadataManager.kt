package metadata

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Collects the metadata maps of its listeners; a later listener's value wins for the same key.
 */
class MetadataManager {

    /**
     * Copy-on-write, so getMetadata can iterate while listeners are added from another thread.
     */
    private val listeners = CopyOnWriteArrayList<MetadataListener>()

    fun addMetadataListener(listener: MetadataListener) {
        listeners.add(listener)
    }

    fun getMetadata(): Map<String, String> =
        listeners.fold(emptyMap()) { metadata, listener -> metadata + listener.getMetadata() }

    /**
     * A part of the app that adds its own keys to the metadata.
     */
    interface MetadataListener {
        fun getMetadata(): Map<String, String>
    }
}
