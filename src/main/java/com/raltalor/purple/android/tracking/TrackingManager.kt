/*
 * The contract for a component that starts tracking, exposes its services and sends view, action
 * and purchase events and global string or boolean attributes on to them.
 */
package com.raltalor.purple.android.tracking

import actionevent.ActionEvent
import purchaseevent.PurchaseEvent
import viewevent.ViewEvent

interface TrackingManager {

    val isTrackingEnabled: Boolean
    val trackingServices: List<TrackingService>

    /**
     * This is a suspending function, so callers must invoke it from a coroutine.
     */
    suspend fun init()

    fun trackViewEvent(viewEvent: ViewEvent)

    fun trackActionEvent(actionEvent: ActionEvent)

    fun trackPurchaseEvent(purchaseEvent: PurchaseEvent)

    fun setGlobalAttribute(key: String, value: String)

    fun setGlobalBooleanAttribute(key: String, value: Boolean)

    fun removeGlobalAttribute(key: String)

    fun setLoggingEnabled(logging: Boolean)

}
