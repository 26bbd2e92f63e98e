/*
 * Tracks the storages that content may live on and turns media broadcasts into storage additions
 * and removals. initialize must run first: it fills storages and registers the receiver, and until
 * then the events flow gets nothing. listenForStorageChanges maps each mount to a fresh detection
 * and each eject to the removal of external storages under the ejected path. The shared storages
 * list is updated before anything is emitted, so it already matches what a collector is told.
 */
package com.raltalor.purple.android.content.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Environment
import app.content.StorageMonitor
import app.logging.LoggerHolder
import com.raltalor.purple.android.content.manager.database.Storage
import com.raltalor.purple.android.content.manager.database.StorageType
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.transform

/**
 * The app's storages: its internal files and each mounted external files directory. Packages are
 * kept in a "content" folder of each.
 */
class AndroidStorageManager(private val context: Context) : StorageMonitor {

    /**
     * This companion's logger also serves the nested MediaMountReceiver.
     */
    companion object : LoggerHolder()

    /**
     * Replaced whole on each detection and trimmed on eject. The internal storage comes first
     * whenever its folder could be made.
     */
    override val storages: MutableList<Storage> = mutableListOf()

    /**
     * Lazy, so initialize and listenForStorageChanges share one receiver and its events flow.
     */
    private val mediaMountReceiver by lazy(MediaMountReceiverFactory)

    override suspend fun initialize() {
        logger.logDebug(InitializingStorageManagerMessage)
        initializeStorages()
        /**
         * The file scheme is needed because media intents carry the mount point as a file URI; a
         * filter without a data scheme would not match them.
         */
        context.registerReceiver(mediaMountReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_EJECT)
            addAction(Intent.ACTION_MEDIA_REMOVED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addDataScheme("file")
        })
        logger.logDebug(StorageManagerInitializedMessage)
    }

    /**
     * Detects the storages anew and returns those that were not known before.
     */
    private fun initializeStorages(): List<Storage> {
        // A storage is kept only if its content folder exists or can be made. One that fails is
        // logged and left out, so it also drops out of storages.
        val detected = detectStorages().filter { storage ->
            File(storage.path).let { it.isDirectory || it.mkdirs() }.also {
                if (!it) logger.logWarn(StoragePathNotInitializedMessage(storage))
            }
        }
        // Compared by id. The internal storage's id is always "internal" and an external one's is
        // its directory path, so re-detecting a known volume adds nothing.
        val added = detected.filter { storage -> storages.none { it.id == storage.id } }
        // Storages that are no longer detected vanish here without a Removed event; only eject
        // broadcasts emit removals.
        storages.clear()
        storages.addAll(detected)
        return added
    }

    private fun detectStorages(): List<Storage> {
        // getExternalFilesDirs can hold null for a volume that is not available. Null entries and
        // those not in the MEDIA_MOUNTED state are skipped.
        val external = context.getExternalFilesDirs(null).filterNotNull()
            .filter { Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED }
            .map { createStorage(it.path, StorageType.EXTERNAL, it) }
        return listOf(createStorage("internal", StorageType.INTERNAL, context.filesDir)) + external
    }

    private fun createStorage(id: String, type: StorageType, dir: File): Storage {
        // Free and total space are read once here and not refreshed. The path is the content
        // folder inside dir.
        return Storage(id, type, File(dir, "content").path, dir.usableSpace, dir.totalSpace)
    }

    override suspend fun getAvailableStorages(candidates: Collection<Storage>): List<Storage> {
        // Keeps, in their given order, the candidates that KnownStorageFilter accepts.
        return candidates.asSequence().filter(KnownStorageFilter(this)).toList()
    }

    override fun listenForStorageChanges(): Flow<StorageMonitor.StorageChange> {
        return mediaMountReceiver.events
            .transform { event ->
                when (event) {
                    is MediaMountReceiver.MediaEvent.Eject -> {
                        logger.logInfo(MediaEjectMessage(event))
                        // Matched by path prefix, because the ejected path is the volume's mount
                        // point and each storage path on that volume starts with it.
                        val removed = storages.filter { it.type == StorageType.EXTERNAL && it.path.startsWith(event.path) }
                        storages.removeAll(removed)
                        removed.forEach { storage ->
                            logger.logInfo(StorageRemovedMessage(storage))
                            // One Removed event is emitted for each storage matched on that
                            // volume.
                            emit(StorageMonitor.StorageChange.Removed(storage))
                        }
                    }

                    is MediaMountReceiver.MediaEvent.Mount -> {
                        logger.logInfo(MediaMountMessage(event))
                        // A mount re-detects every storage, and Added is emitted only for those
                        // with new ids.
                        initializeStorages().forEach { emit(StorageMonitor.StorageChange.Added(it)) }
                    }
                }
            }
            .onEach { logger.logDebug(EmitLog(it)) }
            .catch(StorageChangesErrorHandler())
    }

    /**
     * Turns media broadcasts into mount and eject events of the mounted path.
     */
    class MediaMountReceiver : BroadcastReceiver() {

        sealed class MediaEvent {
            abstract val path: String

            data class Mount(override val path: String) : MediaEvent()

            data class Eject(override val path: String) : MediaEvent()
        }

        /**
         * extraBufferCapacity 16 lets tryEmit in onReceive succeed without suspending while up to
         * 16 events wait for a slow collector. Beyond that, or with no collector at all, events
         * are dropped, since there is no replay.
         */
        val events = MutableSharedFlow<MediaEvent>(extraBufferCapacity = 16)

        override fun onReceive(context: Context, intent: Intent) {
            logger.logDebug(MediaIntentReceivedMessage(intent))
            // A broadcast without a data URI or path is ignored.
            val path = intent.data?.path ?: return
            // Every action but MOUNTED becomes Eject, so one removal can arrive up to three times.
            // A repeat finds no matching storage and emits nothing.
            events.tryEmit(
                if (intent.action == Intent.ACTION_MEDIA_MOUNTED) MediaEvent.Mount(path) else MediaEvent.Eject(path)
            )
        }
    }
}
