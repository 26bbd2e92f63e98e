package textutils

import android.app.Activity
import android.text.Spannable
import android.text.util.Linkify
import androidx.core.text.HtmlCompat

/**
 * Legacy mode sets block elements apart with blank lines.
 */
object HtmlFormatter {

    /** A notice text, which may hold HTML markup, as styled text. */
    fun format(text: String): CharSequence = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)
}

object LinkStyler {

    /** Turns the web addresses and mail addresses in the text into links that open on a tap. */
    fun applyLinkStyle(activity: Activity, text: Spannable) {
        // Only web and mail addresses get link spans; phone numbers and map addresses stay plain
        // text.
        Linkify.addLinks(text, Linkify.WEB_URLS or Linkify.EMAIL_ADDRESSES)
    }
}
