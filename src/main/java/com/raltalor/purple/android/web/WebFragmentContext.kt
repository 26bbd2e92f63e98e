package com.raltalor.purple.android.web

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * What a web page was opened for (such as the issue it belongs to), handed to the WebFragment as
 * a navigation argument.
 */
class WebFragmentContext(val bundle: Bundle) : Parcelable {

    /**
     * No file descriptors are written, so no content flags are set.
     */
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeBundle(bundle)

    companion object CREATOR : Parcelable.Creator<WebFragmentContext> {
        // A parcel without a bundle gives an empty one, so bundle is never null. This class's
        // loader reads back app classes held in the bundle.
        override fun createFromParcel(source: Parcel) =
            WebFragmentContext(source.readBundle(WebFragmentContext::class.java.classLoader) ?: Bundle())

        override fun newArray(size: Int) = arrayOfNulls<WebFragmentContext>(size)
    }
}
