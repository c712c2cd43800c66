/*
 * Drives Google Play's in-app update flow for one Activity. check() fetches update info and
 * launches an immediate or flexible flow. onResume() relaunches an immediate flow that Play
 * reports as running or that check() made required, and installIfReady() completes a finished
 * download. Every query goes through query(), which asks the AppUpdateManager asynchronously and
 * runs its lambda only on success. The flags flowActive, immediateRequired, broken and downloaded
 * are shared by these paths; the host must pass the result for REQUEST_CODE to onFlowResult() and
 * call destroy() to unregister the install-state listener.
 */
package com.lorlerel.crownkeep

import android.app.Activity
import android.util.Log
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Uygulama içi güncelleme akışı (Google Play In-App Update API). Yönetici oluşturulamazsa
 * hiçbir şey yapılmaz; her çağrı try/Throwable altında korunur.
 *
 *  - [check]: yüksek öncelikli (>= 4) güncellemede izin varsa tam ekran (immediate),
 *    yoksa arka planda akıcı (flexible) indirmeyi başlatır.
 *  - [onResume]: akış aktif değilse ve oturum bozulmamışsa, sürmekte olan bir tam ekran
 *    güncellemeyi ya da zorunlu güncellemeyi yeniden başlatır.
 *  - [onFlowResult]: OK/CANCELED dışındaki bir sonuçta bu oturumda akış yeniden başlatılmaz.
 *  - [installIfReady]: indirmesi biten güncellemeyi kurdurur.
 */
class Updates(private val activity: Activity) {
    companion object {
        /**
         * Passed to startUpdateFlowForResult; the host Activity must match it in its result
         * callback and forward the result code to onFlowResult().
         */
        const val REQUEST_CODE = 5711
        private const val TAG = "CKUpdate"
    }

    /**
     * Null when the factory throws; query(), start(), installIfReady(), init and destroy() all
     * check it, so nothing is ever launched in that case.
     */
    private val manager: AppUpdateManager? = try {
        AppUpdateManagerFactory.create(activity)
    } catch (_: Throwable) { null }

    /**
     * Set by the install-state listener or by a query that reports DOWNLOADED; installIfReady()
     * consumes it.
     */
    @Volatile var downloaded: Boolean = false
        private set
    /**
     * True while a flow launched by start() is on screen, which stops onResume() from launching
     * another until onFlowResult() clears it.
     */
    private var flowActive = false
    private var immediateRequired = false
    /**
     * Once set, it stays set for this instance and onResume() launches no more flows; check() does
     * not consult it.
     */
    private var broken = false

    private val listener = InstallStateUpdatedListener { st ->
        if (st.installStatus() == InstallStatus.DOWNLOADED) downloaded = true
    }

    init {
        try { manager?.registerListener(listener) } catch (_: Throwable) {}
    }

    fun check() = query { info ->
        if (info.installStatus() == InstallStatus.DOWNLOADED) { downloaded = true; return@query }
        if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) return@query
        val type = when {
            // Examples: priority 5 with IMMEDIATE allowed gives IMMEDIATE; priority 2 with
            // FLEXIBLE allowed gives FLEXIBLE; priority 2 with only IMMEDIATE allowed still gives
            // IMMEDIATE; neither allowed ends the check.
            info.updatePriority() >= 4 && info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) ->
                AppUpdateType.IMMEDIATE
            info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
            info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
            else -> return@query
        }
        // Remembered so that onResume() relaunches the immediate flow while the update is still
        // available, for example after the user backs out of it.
        immediateRequired = type == AppUpdateType.IMMEDIATE
        Analytics.log("app_update_offered", mapOf(
            "update_type" to (if (immediateRequired) "immediate" else "flexible")))
        start(info, type)
    }

    fun onResume() = query { info ->
        when {
            // A finished download is recorded first, even when broken is set or a flow is active.
            info.installStatus() == InstallStatus.DOWNLOADED -> downloaded = true
            broken || flowActive -> {}
            info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                -> start(info, AppUpdateType.IMMEDIATE)
            immediateRequired && info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE
                -> start(info, AppUpdateType.IMMEDIATE)
        }
    }

    fun installIfReady() {
        if (!downloaded) return
        // Cleared before completeUpdate() so that a repeated call does not ask for the install
        // again.
        downloaded = false
        try { manager?.completeUpdate() } catch (t: Throwable) { Log.w(TAG, "complete: ${t.message}") }
    }

    fun onFlowResult(resultCode: Int) {
        flowActive = false
        // OK and CANCELED leave the session usable; any other result code stops onResume() from
        // relaunching.
        if (resultCode != Activity.RESULT_OK && resultCode != Activity.RESULT_CANCELED) broken = true
    }

    fun destroy() { try { manager?.unregisterListener(listener) } catch (_: Throwable) {} }

    private fun query(onInfo: (AppUpdateInfo) -> Unit) {
        // Results arrive later through the Task listeners; a synchronous throw from the getter is
        // logged the same way as an asynchronous failure.
        val m = manager ?: return
        try {
            m.appUpdateInfo
                .addOnSuccessListener { info -> onInfo(info) }
                .addOnFailureListener { e -> Log.i(TAG, "yoxlanmadı: ${e.message}") }
        } catch (t: Throwable) { Log.i(TAG, "yoxlanmadı: ${t.message}") }
    }

    private fun start(info: AppUpdateInfo, type: Int) {
        val m = manager ?: return
        // Set before the launch so that a throw can roll it back and mark the session broken.
        flowActive = true
        try {
            m.startUpdateFlowForResult(info, activity, AppUpdateOptions.newBuilder(type).build(), REQUEST_CODE)
        } catch (_: Throwable) {
            flowActive = false
            broken = true
        }
    }
}
