/*
 * Supplies a fragment's arguments Bundle on each call and throws IllegalStateException when the
 * fragment has none.
 */
package com.raltalor.purple.android.presenter.storytelling

import android.os.Bundle

import androidx.fragment.app.Fragment

class FragmentArgumentsProducer(private val fragment: Fragment) : () -> Bundle {
    override fun invoke(): Bundle =
        fragment.arguments
            ?: throw IllegalStateException("Fragment $fragment has null arguments")
}
