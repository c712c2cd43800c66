/*
 * Gathers ad consent and serves interstitial and rewarded ads through the Google Mobile Ads and
 * User Messaging Platform SDKs. init must run first. It requests consent info and applies it
 * through Consent, and once ads may be requested, start initializes the SDK and preloads one ad of
 * each format. Each show call takes the cached ad and empties its slot, then reloads after
 * dismissal or a failed show. lastShown is shared by both formats to space interstitials, and
 * muted makes every entry point fall through to its callbacks.
 */
package com.lorlerel.crownkeep

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

// Ad units — Google's universal TEST ids in debug; the real ids in release.
private val INTERSTITIAL_ID = if (BuildConfig.DEBUG) "ca-app-pub-3940256099942544/1033173712" else "ca-app-pub-XXXXXXXXXXXXXXXX/INTERSTITIAL_UNIT_ID"

private val REWARDED_ID = if (BuildConfig.DEBUG) "ca-app-pub-3940256099942544/5224354917" else "ca-app-pub-XXXXXXXXXXXXXXXX/REWARDED_UNIT_ID"

object Ads {
    // Runtime mute — stops AdMob from initializing / loading / serving.
    @Volatile
    var muted = false

    /**
     * Minimum spacing before an interstitial. For example, any ad shown at t=0 blocks
     * interstitials until t=60000 ms. Rewarded ads never check it.
     */
    private val GAP_MS = 60_000L
    /**
     * Starting at 0 lets the first interstitial pass the cooldown, since the current time is far
     * beyond 60000 ms.
     */
    private var lastShown = 0L

    @Volatile
    private var interstitial: InterstitialAd? = null

    /**
     * Set while a request is in flight so a second call before the callback starts no duplicate
     * load. It is cleared on both success and failure.
     */
    private var loadingI = false

    @Volatile
    private var rewarded: RewardedAd? = null

    private var loadingR = false
    /**
     * Non-null once init has run. It guards init against a second run and feeds privacyRequired
     * and privacyOptions.
     */
    private var consent: ConsentInformation? = null
    /**
     * Lets start run once, even though init, its two callbacks and privacyOptions can each call
     * it.
     */
    private var started = false

    /**
     * False while muted, even if an ad was loaded before muting.
     */
    val rewardedReady get() = !muted && rewarded != null
    /**
     * False before init, because consent is still null.
     */
    val privacyRequired get() = consent?.privacyOptionsRequirementStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED

    // Gathers consent, then starts the ads SDK once ads may be requested.
    fun init(activity: Activity) {
        if (consent != null || muted) return
        val ci = UserMessagingPlatform.getConsentInformation(activity)
        consent = ci
        val params = ConsentRequestParameters.Builder().build()
        ci.requestConsentInfoUpdate(activity, params, {
            // Shows the consent form only when one is required.
            UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) {
                Consent.apply(activity, ci)
                if (ci.canRequestAds()) start(activity)
            }
        }, {
            // Info update failed — proceed with the last known consent.
            Consent.apply(activity, ci)
            if (ci.canRequestAds()) start(activity)
        })
        // Uses consent stored from earlier sessions so ads can start before the async update
        // returns. The callbacks then find started set and do nothing more.
        Consent.apply(activity, ci)
        if (ci.canRequestAds()) start(activity)
    }

    // Shows the privacy options form.
    fun privacyOptions(activity: Activity) {
        // No-op until init has stored consent.
        val ci = consent ?: return
        activity.runOnUiThread {
            UserMessagingPlatform.showPrivacyOptionsForm(activity) {
                Consent.apply(activity, ci)
                if (ci.canRequestAds()) start(activity)
            }
        }
    }

    private fun start(activity: Activity) {
        if (started || muted) return
        started = true
        val app = activity.applicationContext
        // The preloads begin only after SDK initialization completes. They use the application
        // context.
        MobileAds.initialize(activity) { loadInterstitial(app); loadRewarded(app) }
    }

    private fun loadInterstitial(c: Context) {
        // Keeps at most one pending or cached interstitial.
        if (loadingI || interstitial != null) return
        loadingI = true
        InterstitialAd.load(c, INTERSTITIAL_ID, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                loadingI = false
                interstitial = ad
            }

            // The slot stays empty. The next showInterstitial call requests a new load.
            override fun onAdFailedToLoad(err: LoadAdError) {
                loadingI = false
                Log.w("Ads", err.toString())
            }
        })
    }

    private fun loadRewarded(c: Context) {
        if (loadingR || rewarded != null) return
        loadingR = true
        RewardedAd.load(c, REWARDED_ID, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(ad: RewardedAd) {
                loadingR = false
                rewarded = ad
            }

            override fun onAdFailedToLoad(err: LoadAdError) {
                loadingR = false
                Log.w("Ads", err.toString())
            }
        })
    }

    // Show an interstitial if one is ready & the 60s cooldown passed; never blocks. Always calls `done`.
    fun showInterstitial(activity: Activity, placement: String, done: () -> Unit) {
        // With lastShown=10000 and now=50000, the gap is 40000 < 60000, so done runs at once with
        // no ad.
        if (muted || System.currentTimeMillis() - lastShown < GAP_MS) {
            done(); return
        }
        val ad = interstitial
        if (ad == null) {
            // Loads only after start has run, so nothing is requested before consent allows it.
            // The caller proceeds without waiting.
            if (started) activity.runOnUiThread { loadInterstitial(activity.applicationContext) }
            done(); return
        }
        // Emptied before showing so a second call cannot show the same ad. The reload waits until
        // the ad closes.
        interstitial = null
        // The cooldown counts from the show attempt, even if the show later fails.
        lastShown = System.currentTimeMillis()
        val app = activity.applicationContext
        activity.runOnUiThread {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() {
                    loadInterstitial(app); done()
                }

                override fun onAdFailedToShowFullScreenContent(err: AdError) {
                    loadInterstitial(app); done()
                }
            }
            // Logged before show, so a failed show is still counted.
            Analytics.log("ad_shown", mapOf("ad_format" to "interstitial", "ad_placement" to placement))
            ad.show(activity)
        }
    }

    // Show a rewarded ad; onReward fires only if earned. onClosed always fires at the end.
    // If none is ready, fires onClosed right away (caller decides the fallback).
    fun showRewarded(activity: Activity, placement: String, onReward: () -> Unit, onClosed: () -> Unit) {
        // Muted skips the reward and only closes.
        if (muted) {
            onClosed(); return
        }
        val ad = rewarded
        if (ad == null) {
            // As with interstitials, the caller gets onClosed immediately while a load may start.
            if (started) activity.runOnUiThread { loadRewarded(activity.applicationContext) }
            onClosed(); return
        }
        rewarded = null
        lastShown = System.currentTimeMillis() // rewarded also spaces the interstitials
        val app = activity.applicationContext
        activity.runOnUiThread {
            ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                override fun onAdDismissedFullScreenContent() { loadRewarded(app); onClosed() }
                override fun onAdFailedToShowFullScreenContent(err: AdError) { loadRewarded(app); onClosed() }
            }
            // The reward listener logs ad_shown, so rewarded ads are counted only when the reward
            // is earned. onReward runs before onClosed on dismissal.
            ad.show(activity) {
                Analytics.log("ad_shown", mapOf("ad_format" to "rewarded", "ad_placement" to placement))
                onReward()
            }
        }
    }
}
