// Stand-in for Play in-app update (no Play Store here): never an update; calls are logged (tag AppUpdateManager).
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Always reports no update available, install status unknown and no update type allowed, whereas
 * Play's in-app update reports what the store actually offers.
 */
class AppUpdateInfo {
    fun updateAvailability() = UpdateAvailability.UPDATE_NOT_AVAILABLE
    fun installStatus() = InstallStatus.UNKNOWN
    fun updatePriority() = 0
    fun isUpdateTypeAllowed(type: Int) = false
}

class AppUpdateOptions(val type: Int) {
    class Builder(private val type: Int) { fun build() = AppUpdateOptions(type) }
    companion object { fun newBuilder(type: Int) = Builder(type) }
}

class AppUpdateManager {
    val appUpdateInfo get() = Task(AppUpdateInfo()).also { log("appUpdateInfo") }
    fun registerListener(l: InstallStateUpdatedListener) = log("registerListener")
    fun unregisterListener(l: InstallStateUpdatedListener) = log("unregisterListener")
    fun completeUpdate() = log("completeUpdate")
    fun startUpdateFlowForResult(info: AppUpdateInfo, a: Activity, o: AppUpdateOptions, code: Int) = false
    private fun log(s: String) { Log.i("AppUpdateManager", s) }
}

object AppUpdateManagerFactory {
    fun create(c: Context) = AppUpdateManager()
}
