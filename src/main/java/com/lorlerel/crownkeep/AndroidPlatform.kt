/*
 * Adapts the Platform interface to Android by delegating each call to the Ads, Analytics and
 * Reminders singletons or to the wrapped MainActivity. Calls that start activity UI are posted
 * with runOnUiThread.
 */
package com.lorlerel.crownkeep

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build

// Android implementation of Platform: ads, analytics, reviews, reminders and privacy.
class AndroidPlatform(private val a: MainActivity) : Platform {
    override fun showInterstitial(placement: String, done: () -> Unit) = Ads.showInterstitial(a, placement, done)
    override fun showRewarded(placement: String, onReward: () -> Unit, onClosed: () -> Unit) = Ads.showRewarded(a, placement, onReward, onClosed)
    override fun rewardedReady() = Ads.rewardedReady
    override fun logEvent(name: String, params: Map<String, Any>) = Analytics.log(name, params)
    override fun requestReview() = a.review.request()
    override fun askNotificationPermission() {
        // Below Android 13, posting notifications needs no runtime permission. The request is also
        // skipped once notifications are allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Reminders.allowed(a)) {
            a.runOnUiThread {
                a.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 7)
            }
        }
    }

    // Skipped in "auto" debug runs; otherwise saves the state and schedules reminders.
    override fun scheduleReminders(state: ReminderState) {
        // In auto debug runs, neither the state is saved nor reminders are scheduled.
        if (Debug.on("auto")) return
        // The state is saved before scheduling.
        Reminders.save(a, state)
        Reminders.schedule(a)
    }
    override fun cancelReminders() = Reminders.cancel(a)
    override fun openPrivacy() {
        a.runOnUiThread {
            // Failures such as no app able to open the link are swallowed.
            runCatching {
                a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.PRIVACY_URL)))
            }
        }
    }
    override fun privacyOptionsRequired() = Ads.privacyRequired
    override fun showPrivacyOptions() = Ads.privacyOptions(a)

    // Installs a downloaded update, if one is ready.
    override fun onLobby() {
        // Does nothing when the activity has no update handler.
        a.updates?.installIfReady()
    }

    override fun loadingShown() = a.hideBootPoster()
}
