/*
 * Defines what a tracking backend implements: name, notice and version metadata, consent updates,
 * event tracking with an optional per-event config, and attribute setting or removal guided by an
 * AttributeConfig. It also extends an application lifecycle listener but gives every callback an
 * empty default body, so an implementation overrides only the lifecycle events it needs.
 */
package com.raltalor.purple.android.tracking

import android.app.Activity
import android.os.Bundle
import com.raltalor.purple.android.consent.ConsentStatus
import de.psdev.licensesdialog.model.Notice
import actionevent.ActionEvent
import purchaseevent.PurchaseEvent
import viewevent.ViewEvent

interface TrackingService : ApplicationLifeCycleHelper.Listener {

  val name: String
  val openSourceNotices: Collection<Notice>
  val configKey: String
  val isEnabled: Boolean
  val vendorId: String
  val versionInfo: String

  /**
   * The config may be null, so each implementation decides how to track when no EventConfig was
   * supplied.
   */
  fun trackAction(trackingEvent: ActionEvent, trackingConfig: EventConfig?)

  fun trackView(viewEvent: ViewEvent, viewConfig: EventConfig?)

  /**
   * Consent arrives apart from events, so a service whose tracking depends on consent must keep
   * the latest status itself.
   */
  fun onConsentUpdated(consentStatus: ConsentStatus)

  fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: EventConfig?)

  /**
   * Sets a string attribute to the tracking service.
   */
  fun setAttribute(
    key: String,
    attributeConfig: AttributeConfig,
    value: String
  )

  /**
   * Sets a boolean attribute to the tracking service.
   */
  fun setAttribute(
    key: String,
    attributeConfig: AttributeConfig,
    value: Boolean
  )

  /**
   * Removes an attribute from the tracking service.
   */
  fun removeAttribute(
    key: String,
    attributeConfig: AttributeConfig
  )

  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

  override fun onActivityStarted(activity: Activity) {}

  override fun onActivityResumed(activity: Activity) {}

  override fun onActivityPaused(activity: Activity) {}

  override fun onActivityStopped(activity: Activity) {}

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {}

  override fun applicationEnteredBackground() {}

  override fun applicationEnteredForeground() {}

}
