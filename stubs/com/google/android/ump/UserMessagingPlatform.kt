// Stand-in for Google's User Messaging Platform (no consent service here): consent not required, forms close at once.
package com.google.android.ump

import android.app.Activity
import android.content.Context

class FormError

class ConsentRequestParameters {
    class Builder { fun build() = ConsentRequestParameters() }
}

// An interface, so a test can hand Consent.apply its own; the defaults are this stand-in's answers.
interface ConsentInformation {
    enum class ConsentStatus { UNKNOWN, REQUIRED, NOT_REQUIRED, OBTAINED }
    enum class PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED, NOT_REQUIRED }

    val consentStatus: ConsentStatus get() = ConsentStatus.NOT_REQUIRED
    val privacyOptionsRequirementStatus get() = PrivacyOptionsRequirementStatus.NOT_REQUIRED
    fun canRequestAds() = true
    fun requestConsentInfoUpdate(a: Activity, p: ConsentRequestParameters, ok: () -> Unit, fail: (FormError) -> Unit) = ok()
}

object UserMessagingPlatform {
    private val info = object : ConsentInformation {}
    fun getConsentInformation(c: Context): ConsentInformation = info
    fun loadAndShowConsentFormIfRequired(a: Activity, done: (FormError?) -> Unit) = done(null)
    fun showPrivacyOptionsForm(a: Activity, done: (FormError?) -> Unit) = done(null)
}
