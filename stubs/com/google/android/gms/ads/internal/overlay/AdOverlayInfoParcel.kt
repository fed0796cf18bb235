// Stand-in for Google Mobile Ads' AdOverlayInfoParcel (not served by any registry here): what a
// full-screen ad hands to AdActivity. Whoever builds it gives its values; it is only passed
// in-process, so nothing is written to a Parcel.
package com.google.android.gms.ads.internal.overlay

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.ads.internal.util.VersionInfoParcel
import com.google.android.gms.ads.internal.webview.AdWebViewHolder

class AdOverlayInfoParcel(
    @JvmField val adUnitId: String,
    @JvmField val requestUrl: String,
    @JvmField val webViewHolder: AdWebViewHolder?,
    @JvmField val versionInfo: VersionInfoParcel?
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Empty here; the real class writes its fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        const val EXTRA_KEY = "com.google.android.gms.ads.inner.AdOverlayInfo"
    }
}
