package com.raltalor.purple.android.content.manager

import app.logging.LoggerHolder

/**
 * Tracks progress information for a byte counting source.
 */
internal class ProgressTracker(
        private val totalBytes: Long,
        private val progressListener: ProgressListener? = null,
        private val progressInterval: Long = 1000
) {

    /**
     * Class for reporting progress to the user.
     */
    interface ProgressListener {
        /**
         * Called periodically during transfer to update the caller with the current progress of the donwload.
         * This is in response to [addBytes] and based on [progressInterval].
         * @param percentage the percentage complete
         * @param bytesPerSecond the transfer rate in bytes per second
         * @param remainingSeconds estimated seconds until completion time. Is -1 if unknown.
         * @see [progressInterval]
         */
        fun onProgress(percentage: Int, bytesPerSecond: Long, remainingSeconds: Long)
    }

    companion object : LoggerHolder()

    private val startTime = System.currentTimeMillis()

    /**
     * Starts at zero, so the first addBytes call always reports.
     */
    @Volatile
    private var lastReportTime: Long = 0

    @Volatile
    private var transferredBytes: Long = 0

    @Volatile
    private var skippedBytes: Long = 0

    @Volatile
    private var lastUpdateTime: Long = startTime

    /**
     * Calculates the transfer rate in bytes per second.
     */
    fun getBytesPerSecond(): Long {
        val transferTime = System.currentTimeMillis() - startTime
        return if (transferTime > 0) {
            // Average over the whole transfer, e.g. 2,000,000 bytes in 4000 ms gives 500,000 bytes
            // per second.
            transferredBytes * 1000 / transferTime
        } else {
            0
        }
    }

    /**
     * Calculates the percentage of completion.
     */
    fun getPercentage() = ((transferredBytes + skippedBytes) * 100 / totalBytes).toInt()

    /**
     * Calculates the estimated time left for the download in seconds.
     */
    fun getRemainingSeconds(): Long {
        // Returns -1 while no rate is known, e.g. in the first millisecond.
        val bytesRemaining = totalBytes - transferredBytes - skippedBytes
        val bytesPerSecond = getBytesPerSecond()
        return if (bytesPerSecond > 0) {
            bytesRemaining / bytesPerSecond
        } else {
            -1
        }
    }

    /**
     * Notifies of skipped bytes from resume operations.
     */
    fun skipBytes(skippedBytes: Long) {
        this.skippedBytes += skippedBytes
    }

    /**
     * Notifies that new bytes were read.
     */
    fun addBytes(newBytes: Long) {
        if (newBytes > 0) {
            // The volatile increments are not atomic, so concurrent callers can lose counts.
            transferredBytes += newBytes
        }
        val currentTime = System.currentTimeMillis()
        lastUpdateTime = currentTime
        progressListener?.let {
            // Reports at most once per progressInterval, plus when transferred and skipped bytes
            // reach totalBytes.
            if (lastReportTime < (currentTime - progressInterval) || transferredBytes + skippedBytes == totalBytes) {
                it.onProgress(getPercentage(), getBytesPerSecond(), getRemainingSeconds())
                lastReportTime = currentTime
            }
        }
    }
}
