/*
 * A preference dialog that edits the issue count of an IssueCleanupIssueCountPreference through a
 * numeric EditText. onCreate seeds currentText from the preference, or from saved state after
 * recreation. onBindDialogView configures the field and enables the positive button only for a
 * positive number. onDialogClosed persists the text when the preference accepts it. newInstance
 * puts the key under "key", which the androidx base class uses to look up the preference.
 */
package com.raltalor.purple.android.ui.settings

import android.content.DialogInterface
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceDialogFragmentCompat

class IssueCleanupIssueCountDialogFragment : PreferenceDialogFragmentCompat() {

    /**
     * The base preference is cast on every access, so a preference of another type under this key
     * throws ClassCastException.
     */
    private val issueCountPreference: IssueCleanupIssueCountPreference
        get() = preference as IssueCleanupIssueCountPreference

    private var editText: EditText? = null

    private var currentText: CharSequence? = null

    companion object {

        fun newInstance(key: String): IssueCleanupIssueCountDialogFragment {
            val fragment = IssueCleanupIssueCountDialogFragment()
            val args = Bundle(1)
            args.putString("key", key)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // currentText is stored under this key so that onCreate restores it instead of reloading
        // the preference value.
        outState.putCharSequence("IssueCleanupIssueCountPreferenceDialogFragment.text", currentText)
    }

    override fun needInputMethod(): Boolean {
        return true
    }

    override fun onBindDialogView(view: View) {
        super.onBindDialogView(view)
        // The dialog layout must contain an EditText with the platform edit id, otherwise binding
        // fails at once.
        val editText = view.findViewById<EditText>(android.R.id.edit)
            ?: throw IllegalStateException("Dialog view must contain an EditText with id @android:id/edit")
        editText.apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            isLongClickable = false
            // The field takes digits only, offers no long-press menu and accepts at most four
            // characters, so values go up to 9999.
            filters = arrayOf(InputFilter.LengthFilter(4))
            requestFocus()
            // The text is set before the watcher is attached, so the initial value does not run
            // the enable check below.
            setText(currentText)
            addTextChangedListener(
                object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                        // NOOP
                    }

                    // For example, an empty field or "0" disables the positive button, while "12"
                    // enables it. Four digits at most cannot overflow toInt.
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        (dialog as? AlertDialog)?.getButton(DialogInterface.BUTTON_POSITIVE)?.let { button ->
                            button.isEnabled = s.isNotEmpty() && s.toString().trim().toInt() > 0
                        }
                    }

                    override fun afterTextChanged(s: Editable?) {
                        // NOOP
                    }
                }
            )
            setSelection(text.length) // Place cursor at the end
            // The field is kept so that onDialogClosed can read the final text.
            this@IssueCleanupIssueCountDialogFragment.editText = this
        }
    }

    override fun onDialogClosed(positiveResult: Boolean) {
        if (positiveResult) {
            val value = editText!!.text.toString()
            // The preference checks the text again; invalid text is dropped without notice, and a
            // cancelled dialog never writes.
            if (issueCountPreference.isValidValue(value)) {
                issueCountPreference.persistValue(value)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentText = if (savedInstanceState == null) {
            issueCountPreference.getValue()
        } else {
            savedInstanceState.getCharSequence("IssueCleanupIssueCountPreferenceDialogFragment.text")
        }
    }
}
