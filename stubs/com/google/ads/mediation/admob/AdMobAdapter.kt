// Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads), class
// com.google.ads.mediation.admob.AdMobAdapter: only named as the key of AdRequest network extras.
package com.google.ads.mediation.admob

class AdMobAdapter
