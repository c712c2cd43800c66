// Stand-in for Google Mobile Ads rewarded ads (no ad network here): loads fill, a show earns the reward, then is dismissed.
package com.google.android.gms.ads.rewarded

import android.app.Activity
import android.content.Context
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError

class RewardedAd {
    var fullScreenContentCallback: FullScreenContentCallback? = null
    fun show(a: Activity, earned: () -> Unit) { earned(); fullScreenContentCallback?.onAdDismissedFullScreenContent() }

    companion object {
        fun load(c: Context, unit: String, req: AdRequest, cb: RewardedAdLoadCallback) = cb.onAdLoaded(RewardedAd())
    }
}

abstract class RewardedAdLoadCallback {
    open fun onAdLoaded(ad: RewardedAd) {}
    open fun onAdFailedToLoad(err: LoadAdError) {}
}
