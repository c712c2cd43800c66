/*
 * Asks the Play in-app review API for a review flow on the UI thread, at most once per instance,
 * and logs whether the flow completed or was unavailable.
 */
package com.lorlerel.crownkeep

import android.app.Activity
import com.google.android.play.core.review.ReviewManagerFactory

/** Store review prompt, launched at most once per instance. */
class Review(private val activity: Activity) {
    private var launched = false

    fun request() {
        if (launched) return
        // Set before posting to the UI thread, so a repeat call returns early even if the flow
        // later fails or throws.
        launched = true
        activity.runOnUiThread {
            try {
                val m = ReviewManagerFactory.create(activity)
                m.requestReviewFlow().addOnSuccessListener { info ->
                    m.launchReviewFlow(activity, info).addOnCompleteListener {
                        Analytics.log("app_review_flow", mapOf("review_outcome" to "shown"))
                    }
                }.addOnFailureListener { Analytics.log("app_review_flow", mapOf("review_outcome" to "unavailable")) }
            } catch (_: Throwable) {}
        }
    }
}
