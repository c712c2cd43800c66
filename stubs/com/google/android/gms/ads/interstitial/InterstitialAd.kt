// Stand-in for Google Mobile Ads interstitials (no ad network here): loads fill, a show is dismissed at once.
package com.google.android.gms.ads.interstitial

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class InterstitialAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    fun show(a: Activity) { fullScreenContentCallback?.onAdDismissedFullScreenContent() }

    companion object {
        fun load(c: Context, unit: String, req: AdRequest, cb: InterstitialAdLoadCallback) = cb.onAdLoaded(InterstitialAd())
    }
}

abstract class InterstitialAdLoadCallback {
    open fun onAdLoaded(ad: InterstitialAd) {}
    open fun onAdFailedToLoad(err: LoadAdError) {}
}
