/*
 * Carries a download's url, optional name and DownloadRequest between Android components as a
 * Parcelable. writeToParcel writes the url, then the name, then the request's own fields, and
 * createFromParcel must read them back in that same order.
 */
package com.zenmevio.adblocker.download.service

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable
import com.zenmevio.adblocker.download.core.model.DownloadRequest

@SuppressLint("ParcelCreator")
class DownloadTask(val url: String, var name: String?, val request: DownloadRequest) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(url)
        dest.writeString(name)
        request.writeToParcel(dest, 0)
    }

    companion object CREATOR : Parcelable.Creator<DownloadTask> {
        override fun createFromParcel(parcel: Parcel): DownloadTask {
            // readString()!! relies on the url having been written from the non-null url property.
            return DownloadTask(parcel.readString()!!, parcel.readString(), DownloadRequest.CREATOR.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<DownloadTask?> {
            return arrayOfNulls(size)
        }
    }
}
