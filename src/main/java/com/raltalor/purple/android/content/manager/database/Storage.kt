package com.raltalor.purple.android.content.manager.database

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A place where packages are kept: the app's internal files or one external storage, with the
 * space it had when it was last seen. Parcelable, so that the settings dialogs keep it in their
 * arguments.
 */
@Entity(tableName = "storages")
data class Storage(
    @PrimaryKey val id: String,
    val type: StorageType,
    val path: String,
    val freeSpace: Long,
    val totalSpace: Long,
) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type.name)
        parcel.writeString(path)
        parcel.writeLong(freeSpace)
        parcel.writeLong(totalSpace)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Storage> {
            override fun createFromParcel(parcel: Parcel) = Storage(
                parcel.readString()!!, StorageType.valueOf(parcel.readString()!!), parcel.readString()!!, parcel.readLong(), parcel.readLong()
            )

            override fun newArray(size: Int) = arrayOfNulls<Storage>(size)
        }
    }
}

enum class StorageType { INTERNAL, EXTERNAL }
