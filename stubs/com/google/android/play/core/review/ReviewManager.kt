// Stand-in for Play in-app review (no Play Store here): the request succeeds and launching completes without a dialog.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task

class ReviewInfo

class ReviewManager {
    fun requestReviewFlow() = Task(ReviewInfo())
    fun launchReviewFlow(a: Activity, info: ReviewInfo) = Task<Unit>(Unit)
}

object ReviewManagerFactory {
    fun create(c: Context) = ReviewManager()
}
