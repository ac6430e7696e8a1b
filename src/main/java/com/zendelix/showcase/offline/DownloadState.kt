package com.zendelix.showcase.offline

import android.os.Parcel
import android.os.Parcelable

/** Progress of an offline download as broadcast by [SaveOfflineService]: texts and percent (0 to 100). */
class DownloadState(
    val title: String?,
    val subtitle: String?,
    val message: String?,
    val progress: Int,
) : Parcelable {

    private constructor(parcel: Parcel) : this(parcel.readString(), parcel.readString(), parcel.readString(), parcel.readInt())

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(subtitle)
        dest.writeString(message)
        dest.writeInt(progress)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<DownloadState> {
        override fun createFromParcel(parcel: Parcel) = DownloadState(parcel)
        override fun newArray(size: Int) = arrayOfNulls<DownloadState>(size)
    }
}
