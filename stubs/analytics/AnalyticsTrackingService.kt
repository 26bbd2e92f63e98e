// Stand-in for the analytics SDKs behind TrackingService, which are not rebuilt here: the tracking
// config names it as "analytics"; it keeps what it receives in memory.
package analytics

import actionevent.ActionEvent
import com.raltalor.purple.android.consent.ConsentStatus
import com.raltalor.purple.android.tracking.AttributeConfig
import com.raltalor.purple.android.tracking.EventConfig
import com.raltalor.purple.android.tracking.TrackingEvent
import com.raltalor.purple.android.tracking.TrackingService
import de.psdev.licensesdialog.model.Notice
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import purchaseevent.PurchaseEvent
import viewevent.ViewEvent

class AnalyticsTrackingService : TrackingService {

    override val name = "Analytics"
    override val openSourceNotices: Collection<Notice> = emptyList()
    override val configKey = "analytics"
    override val isEnabled = true
    override val vendorId = "analytics"
    override val versionInfo = "stand-in"

    /** Each event with the config it came with. */
    val events = CopyOnWriteArrayList<Pair<TrackingEvent, EventConfig?>>()
    val attributes = ConcurrentHashMap<String, Any>()
    @Volatile
    var consentStatus = ConsentStatus.UNKNOWN
    @Volatile
    var inForeground = false

    override fun trackAction(trackingEvent: ActionEvent, trackingConfig: EventConfig?) {
        events.add(trackingEvent to trackingConfig)
    }

    override fun trackView(viewEvent: ViewEvent, viewConfig: EventConfig?) {
        events.add(viewEvent to viewConfig)
    }

    override fun trackPurchase(purchaseEvent: PurchaseEvent, purchaseConfig: EventConfig?) {
        events.add(purchaseEvent to purchaseConfig)
    }

    override fun onConsentUpdated(consentStatus: ConsentStatus) {
        this.consentStatus = consentStatus
    }

    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: String) {
        attributes[key] = value
    }

    override fun setAttribute(key: String, attributeConfig: AttributeConfig, value: Boolean) {
        attributes[key] = value
    }

    override fun removeAttribute(key: String, attributeConfig: AttributeConfig) {
        attributes.remove(key)
    }

    override fun applicationEnteredForeground() {
        inForeground = true
    }

    override fun applicationEnteredBackground() {
        inForeground = false
    }
}
