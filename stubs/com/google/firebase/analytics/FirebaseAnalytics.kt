// Stand-in for Firebase Analytics (no analytics backend here): what would be sent goes to the Android log, tag FirebaseAnalytics.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {
    enum class ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }
    enum class ConsentStatus { GRANTED, DENIED }

    fun setAnalyticsCollectionEnabled(on: Boolean) = log("collection $on")
    fun logEvent(name: String, params: Bundle?) = log("event $name $params")
    fun setUserProperty(name: String, value: String?) = log("user_property $name=$value")
    fun setConsent(c: Map<ConsentType, ConsentStatus>) = log("consent $c")
    private fun log(s: String) { Log.i("FirebaseAnalytics", s) }

    companion object {
        private val one by lazy { FirebaseAnalytics() }
        fun getInstance(c: Context) = one
    }
}
