package com.sytaro.zefoynew.ui

import androidx.appcompat.app.AlertDialog

/**
 * The loading dialog shown while an interstitial ad loads, handed to
 * MainActivity.onInterstitialReady so it can be dismissed once the ad is ready.
 */
class InterstitialRequest(val loadingDialog: AlertDialog)
