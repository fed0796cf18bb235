// Stand-in for Google Mobile Ads' AdActivity (Google Mobile Ads is not served by any registry here):
// the full-screen activity of an ad. It keeps the AdOverlayInfoParcel of its intent behind an
// IInterface-typed field, as the ad-transparency interceptor expects to find it.
package com.google.android.gms.ads

import android.app.Activity
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.IInterface
import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel

class AdActivity : Activity() {
    /** Set before onCreate by whoever builds the activity, else made from the intent's parcel. */
    @JvmField
    var overlay: AdOverlay? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        if (overlay == null) {
            overlay = AdOverlay(intent.getParcelableExtra(AdOverlayInfoParcel.EXTRA_KEY, AdOverlayInfoParcel::class.java))
        }
        super.onCreate(savedInstanceState)
    }
}

class AdOverlay(parcel: AdOverlayInfoParcel?) : IInterface {
    private val binder = AdOverlayBinder(parcel)

    override fun asBinder(): IBinder = binder
}

class AdOverlayBinder(@JvmField val parcel: AdOverlayInfoParcel?) : Binder()
