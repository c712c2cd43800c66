/*
 * Reads the TCF consent strings that UMP stores in the app's default shared preferences and turns
 * them into the four Firebase Analytics consent types. Each type is granted only when the Google
 * vendor bit and its required purpose bits are set.
 */
package com.lorlerel.crownkeep

import android.content.Context
import com.google.android.ump.ConsentInformation
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Maps TCF purpose/vendor consent strings to Firebase Analytics consent. When UMP reports
 * that consent is not required, everything is granted.
 */
object Consent {
    private const val GOOGLE_VENDOR_ID = 755

    fun apply(context: Context, ci: ConsentInformation) {
        // When consent is not required, the preferences are not read at all.
        if (ci.consentStatus == ConsentInformation.ConsentStatus.NOT_REQUIRED) {
            set(context, true, true, true, true); return
        }
        // TCF strings live in the default shared preferences
        val prefs = context.applicationContext.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        val p = prefs.getString("IABTCF_PurposeConsents", null)
        val v = prefs.getString("IABTCF_VendorConsents", null)
        // If the vendor bit is missing, all four types are denied.
        val google = bit(v, GOOGLE_VENDOR_ID)
        set(context, analytics = google && bit(p, 1),
            adStorage = google && bit(p, 1),
            adUserData = google && bit(p, 1) && bit(p, 7),
            adPersonalization = google && bit(p, 3) && bit(p, 4))
    }

    /**
     * Positions are 1-based, and a null or too-short string counts as not granted: with p =
     * "1011", purposes 1, 3 and 4 are set, but purpose 7 is false.
     */
    private fun bit(s: String?, i: Int) = s != null && s.length >= i && s[i - 1] == '1'

    private fun set(context: Context, analytics: Boolean, adStorage: Boolean, adUserData: Boolean, adPersonalization: Boolean) {
        // Maps each flag onto Firebase's granted or denied status.
        fun st(granted: Boolean) = if (granted) FirebaseAnalytics.ConsentStatus.GRANTED else FirebaseAnalytics.ConsentStatus.DENIED
        FirebaseAnalytics.getInstance(context.applicationContext).setConsent(mapOf(
            FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE to st(analytics),
            FirebaseAnalytics.ConsentType.AD_STORAGE to st(adStorage),
            FirebaseAnalytics.ConsentType.AD_USER_DATA to st(adUserData),
            FirebaseAnalytics.ConsentType.AD_PERSONALIZATION to st(adPersonalization)))
    }
}
