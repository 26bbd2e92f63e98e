package com.raltalor.purple.android.commons.bundle

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A page of a content bundle, as a `Content` bean of its pages file describes it.
 */
data class Content(
    val id: String,
    val alias: String,
    val pageLabel: String,
    val pageIndex: Int,
    val pageNumber: Int,
    /** Titles by language. */
    val titles: Map<String, String>,
    /** Section names by language. */
    val sections: Map<String, String>,
    /** The page's file in the package. */
    val targetUrl: String = "",
    val sharing: Sharing? = null,
    /** JSON that the reader reads as its custom page data. */
    val customData: String? = null,
    val isExcludeFromPaging: Boolean = false,
    val contentsFitStrategy: String? = null,
    val isPreviewContent: Boolean = false,
) : Parcelable, Serializable {

    /** The text and link a page is shared with. */
    data class Sharing(val text: String?, val url: String?) : Serializable

    override fun describeContents() = 0

    /**
     * Written by Java serialization of the whole object, so every field type, Sharing included,
     * must stay Serializable.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        @JvmField
        val CREATOR = SerializableCreator(Content::class.java)
    }
}

/**
 * Parcels a serializable value whole.
 */
class SerializableCreator<T : Serializable>(private val type: Class<T>) : Parcelable.Creator<T> {

    /**
     * The cast throws ClassCastException when the parcel holds another type.
     */
    override fun createFromParcel(source: Parcel): T = type.cast(source.readSerializable())

    /**
     * The array is created reflectively with the real element type, so callers get a T array
     * rather than an Object array.
     */
    @Suppress("UNCHECKED_CAST")
    override fun newArray(size: Int) = java.lang.reflect.Array.newInstance(type, size) as Array<T?>
}
