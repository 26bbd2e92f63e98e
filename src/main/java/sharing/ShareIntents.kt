package sharing

import android.content.Context
import android.content.Intent

/** A chooser for sending the text. */
fun createShareIntent(text: String, context: Context): Intent =
    Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null)
        .also { if (context !is android.app.Activity) it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
