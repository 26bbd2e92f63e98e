package com.raltalor.purple.android.ui.about

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Bundle
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import com.raltalor.purple.android.ApplicationComponent
import app.logging.LoggerHolder
import com.raltalor.purple.android.R
import com.raltalor.purple.android.kiosk.KioskContext
import com.raltalor.purple.android.lifecycle.launchOnViewLifecycle
import com.raltalor.purple.android.menu.AppMenuManager
import com.raltalor.purple.android.ui.ActionBarOptions
import com.raltalor.purple.android.ui.ActionBarFragment
import databinding.AppInfoBinding
import de.psdev.licensesdialog.model.Notice
import java.util.Calendar
import java.util.GregorianCalendar
import javax.inject.Inject
import notices.NoticesParser
import presenters.PresenterManager
import spans.Spans
import textutils.LinkStyler
import version.VersionInformation

class AppInfoFragment : ActionBarFragment(R.layout.app_info) {
    override fun injectComponent(component: ApplicationComponent) {
        component.inject(this)
    }

    @Inject
    lateinit var presenterManager: PresenterManager

    @Inject
    lateinit var appMenuManager: AppMenuManager

    @Inject
    lateinit var kioskContext: KioskContext

    private var binding: AppInfoBinding? = null

    private lateinit var noticesAdapter: NoticesAdapter

    /**
     * The orientation the screen was created in: by onConfigurationChanged the resources already
     * hold the new one.
     */
    private var orientation = Configuration.ORIENTATION_UNDEFINED

    /**
     * The orientation saved in onCreate is compared with the new one, so only a real orientation
     * change recreates the activity; other configuration changes just pass through to super.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        // store old config
        val oldOrientation = orientation
        super.onConfigurationChanged(newConfig)
        // check if orientation has changed (but not other changes)
        if (oldOrientation != newConfig.orientation) {
            requireActivity().recreate()
        }
    }

    override fun createScreenConfig(): ActionBarOptions {
        return ActionBarOptions(
            title = getString(R.string.appInfoTitle)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        noticesAdapter = NoticesAdapter(requireContext())
        // Set once per fragment instance; after a recreate, the new instance reads the new
        // orientation here.
        orientation = resources.configuration.orientation
    }

    override fun onResume() {
        super.onResume()
        // Passes this screen's URL to the menu manager on every resume, not only on first
        // creation.
        appMenuManager.openUrl("purple://app/info/open")
    }

    /**
     * Notices are keyed by name, so a later source replaces an earlier one with the same name. For
     * example, a notice named A in R.raw.licenses and again in a presenter ends up as the
     * presenter's copy. Precedence runs raw resource, presenters, tracking services, then kiosk
     * context.
     */
    private fun collectNotices(resources: Resources): List<Notice> {
        val noticesMap = HashMap<String, Notice>()

        // own notices
        loadNoticesFromRawResource(resources, R.raw.licenses)
            .forEach { noticesMap[it.name] = it }

        // presenter notices
        presenterManager.presenters.forEach { presenter ->
            presenter.notices.forEach { notice ->
                noticesMap[notice.name] = notice
            }
        }

        // tracking services notices
        getApplicationComponent().getTrackingServices().forEach { trackingService ->
            trackingService.openSourceNotices.forEach { notice ->
                noticesMap[notice.name] = notice
            }
        }

        // kiosk context notices
        kioskContext.notices.forEach { notice ->
            noticesMap[notice.name] = notice
        }

        // Leaves one entry per name, in name order.
        return noticesMap.values.sortedWith(NoticeNameComparator())
    }

    /**
     * Any failure while opening or parsing is logged and yields an empty list, so the other
     * sources still fill the screen. The inner return leaves the function directly, and use closes
     * the stream on both paths.
     */
    private fun loadNoticesFromRawResource(resources: Resources, rawId: Int): List<Notice> {
        return try {
            resources.openRawResource(rawId).use { inputStream ->
                return NoticesParser.parse(inputStream).notices
            }
        } catch (e: Exception) {
            logger.logErrorWithThrowable(e) { "Error loading notices: ${e.message}" }
            emptyList()
        }
    }

    override fun onCustomViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onCustomViewCreated(view, savedInstanceState)
        val binding = AppInfoBinding.bind(view)
        this.binding = binding

        val versionInformation = VersionInformation.getVersionInformation(
            requireContext(),
            kioskContext,
            presenterManager.presenters,
            emptyList()
        )
        binding.versionInformation.text = versionInformation

        binding.copyright.apply {
            val copyrightText =
                SpannableString(getString(R.string.appInfoCopyright, GregorianCalendar().get(Calendar.YEAR)))
            Spans.applyBold(copyrightText, 1)
            LinkStyler.applyLinkStyle(requireActivity(), copyrightText)
            text = copyrightText
            // Without a movement method, links styled into the span would not respond to taps.
            movementMethod = LinkMovementMethod()
        }

        binding.notices.apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(requireContext())
            isScrollbarFadingEnabled = true
            // The adapter comes from onCreate, so a re-created view reuses the same instance and
            // its current list.
            adapter = noticesAdapter
        }
        // The full license text is read only on click, and each dialog is titled with the notice
        // name.
        noticesAdapter.onNoticeClickListener { notice ->
            val message = notice.license.getFullText(requireContext())
            AlertDialog.Builder(requireActivity(), R.style.alertDialog)
                .setTitle(notice.name)
                .setMessage(message)
                .setPositiveButton(R.string.ok) { d, _ ->
                    d.dismiss()
                }
                .show()
        }
        launchOnViewLifecycle {
            // submitList lets ListAdapter diff the new list against the one shown, using the
            // shared notice callback.
            val notices = collectNotices(resources)
            noticesAdapter.submitList(notices)
        }
    }

    override fun onCustomViewDestroyed() {
        super.onCustomViewDestroyed()
        // Dropped so the fragment holds no views between onCustomViewDestroyed and the next view
        // creation.
        binding = null
    }

    private class NoticeNameComparator : Comparator<Notice> {
        /**
         * Natural String order is case-sensitive, so a name "Zeta" sorts before "alpha".
         */
        override fun compare(notice1: Notice, notice2: Notice): Int {
            return compareValues(notice1.name, notice2.name)
        }
    }

    /**
     * The companion extends LoggerHolder, which supplies the logger used in
     * loadNoticesFromRawResource.
     */
    companion object : LoggerHolder()
}
