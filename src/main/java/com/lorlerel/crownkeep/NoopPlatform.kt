/*
 * Implements Platform by only logging each call under the "CK" tag. Interstitials finish at once.
 * Rewarded ads always grant the reward before calling the close callback. rewardedReady always
 * reports true.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx

/** Platform services that only log events. */
open class NoopPlatform(private val privacyUrl: String = "") : Platform {
    override fun showInterstitial(placement: String, done: () -> Unit) { log("interstitial $placement"); done() }
    override fun showRewarded(placement: String, onReward: () -> Unit, onClosed: () -> Unit) {
        log("rewarded $placement"); onReward(); onClosed()
    }
    override fun rewardedReady(): Boolean = true
    override fun logEvent(name: String, params: Map<String, Any>) { log("$name $params") }
    override fun requestReview() { log("requestReview") }
    override fun askNotificationPermission() { log("askNotificationPermission") }
    override fun scheduleReminders(state: ReminderState) { log("scheduleReminders $state") }
    override fun cancelReminders() { log("cancelReminders") }
    /**
     * The browser opens only when a non-empty URL was passed in.
     */
    override fun openPrivacy() { log("openPrivacy"); if (privacyUrl.isNotEmpty()) Gdx.net.openURI(privacyUrl) }
    private fun log(msg: String) { Gdx.app?.log("CK", "EVT $msg") }
}
