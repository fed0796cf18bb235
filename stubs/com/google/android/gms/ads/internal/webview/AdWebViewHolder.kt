// Stand-in for Google Mobile Ads' web view holder (not served by any registry here): the ad's format
// ("interstitial_mb", "reward_mb", ...) and its JSON with the "ad_html".
package com.google.android.gms.ads.internal.webview

import org.json.JSONObject

class AdWebViewHolder(@JvmField val adFormat: String, @JvmField val adJson: JSONObject)
