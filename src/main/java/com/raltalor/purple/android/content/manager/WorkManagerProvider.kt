package com.raltalor.purple.android.content.manager

import androidx.work.WorkManager

/**
 * Represents an object that could provide an instance of [WorkManager], if required.
 */
internal interface WorkManagerProvider {

    /**
     * Returns an instance of [WorkManager].
     */
    fun getWorkManager(): WorkManager
}
