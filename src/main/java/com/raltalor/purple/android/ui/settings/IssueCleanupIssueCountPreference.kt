package com.raltalor.purple.android.ui.settings

import android.content.Context
import android.util.AttributeSet
import androidx.preference.DialogPreference

/**
 * The number of issues the cleanup keeps, entered in IssueCleanupIssueCountDialogFragment and
 * stored as text.
 */
class IssueCleanupIssueCountPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    DialogPreference(context, attrs) {

    fun getValue(): CharSequence? = getPersistedString(null)

    /**
     * Blank or non-numeric text counts as 0, so only whole numbers above zero pass, such as " 7 ".
     */
    fun isValidValue(value: String) = (value.trim().toIntOrNull() ?: 0) > 0

    fun persistValue(value: String) {
        persistString(value.trim())
        notifyChanged()
    }

    /**
     * Shows the stored text, or the declared summary until a value is stored.
     */
    override fun getSummary(): CharSequence? = getValue() ?: super.getSummary()
}
