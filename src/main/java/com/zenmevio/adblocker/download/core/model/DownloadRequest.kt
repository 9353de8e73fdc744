/*
 * Carries a download's referer and user agent through intents as a Parcelable, turning blank
 * values into none before use.
 */
package com.zenmevio.adblocker.download.core.model

import android.annotation.SuppressLint
import android.os.Parcel
import android.os.Parcelable

/** What a download sends besides its URL. */
@SuppressLint("ParcelCreator")
class DownloadRequest(var referer: String?, var userAgent: String?) : Parcelable {

    /** Empty values count as none. */
    fun prepare(): DownloadRequest {
        // Changes this object in place and returns it, so calls chain: " " becomes null.
        if (referer.isNullOrBlank()) referer = null
        if (userAgent.isNullOrBlank()) userAgent = null
        return this
    }

    override fun describeContents(): Int = 0

    /**
     * Referer first, then user agent; createFromParcel reads them back in the same order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(referer)
        dest.writeString(userAgent)
    }

    companion object CREATOR : Parcelable.Creator<DownloadRequest> {
        override fun createFromParcel(parcel: Parcel) = DownloadRequest(parcel.readString(), parcel.readString())

        override fun newArray(size: Int): Array<DownloadRequest?> = arrayOfNulls(size)
    }
}
