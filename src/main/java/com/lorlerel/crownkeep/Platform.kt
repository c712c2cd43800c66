package com.lorlerel.crownkeep

/** Services the game asks of its host: ads, analytics, store review, reminders and privacy. */
interface Platform {
    fun showInterstitial(placement: String, done: () -> Unit)
    fun showRewarded(placement: String, onReward: () -> Unit, onClosed: () -> Unit)
    fun rewardedReady(): Boolean
    fun logEvent(name: String, params: Map<String, Any>)
    fun requestReview()
    fun askNotificationPermission()
    fun scheduleReminders(state: ReminderState)
    fun cancelReminders()
    fun openPrivacy()
    // A host without a consent form or update flow keeps these defaults.
    fun privacyOptionsRequired(): Boolean = false
    fun showPrivacyOptions() {}
    fun onLobby() {}
    fun loadingShown() {}
}
