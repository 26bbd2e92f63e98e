package com.raltalor.purple.android.commons.bundle

import android.os.Parcel
import android.os.Parcelable
import java.io.Serializable

/**
 * A content package as the reader shows it: its pages and its table of contents.
 */
class ContentBundle(val index: ContentIndex, val navigation: Navigation?) : Parcelable, Serializable {

    override fun describeContents() = 0

    /**
     * Serialized whole, index and navigation included, which is why both classes are Serializable.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeSerializable(this)

    companion object {
        @JvmField
        val CREATOR = SerializableCreator(ContentBundle::class.java)
    }
}

/**
 * The pages of a bundle in page index order.
 */
class ContentIndex(val contents: List<Content>) : Serializable {

    /**
     * Returns the first match. A null id matches nothing, because content ids are non-null.
     */
    fun findContentById(id: String?) = contents.firstOrNull { it.id == id }

    fun findContentByAlias(alias: String?) = contents.firstOrNull { it.alias == alias }

    /**
     * Scans in list order; with duplicate page indices the first wins.
     */
    fun findContentByPageIndex(pageIndex: Int) = contents.firstOrNull { it.pageIndex == pageIndex }
}

/**
 * The table of contents of a bundle.
 */
class Navigation(val navigationNodes: List<NavigationNode>) : Serializable

/**
 * An entry of the table of contents: its titles by language, the page it opens and its entries.
 */
data class NavigationNode(
    val titles: Map<String, String>,
    val contentId: String?,
    val children: List<NavigationNode>,
) : Serializable
