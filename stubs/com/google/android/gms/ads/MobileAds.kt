// Stand-in for Google Mobile Ads (no ad network here): starts at once, every load fills, every show is dismissed.
package com.google.android.gms.ads

import android.content.Context

object MobileAds {
    fun initialize(c: Context, done: () -> Unit) = done()
}

class AdRequest {
    class Builder { fun build() = AdRequest() }
}

open class AdError
class LoadAdError : AdError()

abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(err: AdError) {}
}
