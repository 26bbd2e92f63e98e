package com.raltalor.purple.android.kiosk

import android.os.Parcel
import android.os.Parcelable
import com.raltalor.purple.android.commons.bundle.SerializableCreator
import java.io.Serializable

/**
 * What to open: the issues, where the request came from for tracking, and the page (and element)
 * to show first.
 */
data class OpenContentParams(
    val issueIds: List<String>,
    val trackingConfig: TrackingConfig,
    val initialPage: InitialPageInfo? = null
) : Serializable {
    data class TrackingConfig(val origin: String, val trackingProperties: Map<String, String>) : Serializable

    /**
     * The page to show first, by id, else alias, else page index.
     */
    data class InitialPageInfo(val id: String?, val alias: String?, val pageIndex: Int?, val elementInfo: InitialElementInfo?) : Parcelable, Serializable {

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

        companion object {
            @JvmField
            val CREATOR = SerializableCreator(InitialPageInfo::class.java)
        }

        data class InitialElementInfo(val elementId: String, val alignment: ContentElementAlignment) : Serializable {
            enum class ContentElementAlignment {
                TOP_LEFT, TOP_CENTER, TOP_RIGHT, CENTER_LEFT, CENTER_CENTER, CENTER_RIGHT, BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT
            }
        }
    }
}
