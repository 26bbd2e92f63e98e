/*
 * Holds one value built by a factory and rebuilds it on read once it is older than the configured
 * duration; the first value is built during construction.
 */
package com.raltalor.purple.android.content.manager

import java.util.concurrent.TimeUnit

internal class ExpiringCache<T>(
        private val amount: Long,
        private val unit: TimeUnit,
        private val factory: () -> T
) {

    private var lastUpdateTime: Long = 0L
    /**
     * Declared after lastUpdateTime so that the timestamp set by refresh is not reset to 0 by that
     * field's initializer.
     */
    private var value: T = refresh()

    @Synchronized
    fun get(): T {
        // With 50 minutes, a read rebuilds the value once more than 3,000,000 ms have passed since
        // the last build.
        return if (System.currentTimeMillis() - lastUpdateTime > unit.toMillis(amount)) {
            refresh()
        } else {
            value
        }
    }

    private fun refresh(): T {
        val newValue = factory.invoke()
        lastUpdateTime = System.currentTimeMillis()
        this.value = newValue
        return newValue
    }
}
