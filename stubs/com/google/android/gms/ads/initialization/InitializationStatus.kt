// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), package
// com.google.android.gms.ads.initialization. Own code written from the app's calls.
package com.google.android.gms.ads.initialization

class InitializationStatus(val adapterStatusMap: Map<String, AdapterStatus>)

class AdapterStatus(val initializationState: State, val latency: Int) {
    enum class State { NOT_READY, READY }
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
