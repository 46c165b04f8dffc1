// Stand-in for Meta Audience Network (com.facebook.android:audience-network-sdk): plain, initialize only
// logs. Own code written from the app's calls.
package com.facebook.ads

import android.content.Context
import android.util.Log

object AudienceNetworkAds {
    private const val TAG = "AudienceNetworkAds"

    @JvmStatic
    fun initialize(context: Context) {
        Log.d(TAG, "Audience Network initialized for ${context.packageName}")
    }
}
