// Stand-in for Google Mobile Ads' version info (not served by any registry here): the "afma..."
// version string and two version numbers.
package com.google.android.gms.ads.internal.util

class VersionInfoParcel(@JvmField val afmaVersion: String, @JvmField val buddyApkVersion: Int, @JvmField val clientJarVersion: Int)
