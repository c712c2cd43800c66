package com.lorlerel.crownkeep

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.opengl.GLSurfaceView
import android.os.Looper
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentInformation.ConsentStatus
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.`when`
import org.mockito.Mockito.mock
import org.mockito.Mockito.spy
import org.mockito.Mockito.times
import org.mockito.Mockito.verify
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLog
import java.lang.reflect.Modifier
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ShellTest {
    /**
     * Getters, so each access reads the current sandbox application rather than one captured when
     * the test class was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val looper get() = shadowOf(Looper.getMainLooper())

    // Ads, Analytics and Debug outlive a test in Robolectric's sandbox: each test starts as a fresh process would.
    @Before fun fresh() {
        // Final fields, such as the object's INSTANCE and any vals, are skipped. Boolean fields
        // get false and Long fields get 0L; every other non-final field is set to null.
        for (f in Ads::class.java.declaredFields.filter { !Modifier.isFinal(it.modifiers) }) {
            f.isAccessible = true
            f.set(null, when (f.type) { Boolean::class.java -> false; Long::class.java -> 0L; else -> null })
        }
        // Each test starts muted with no debug flags, so any analytics line comes only from what
        // the test itself launches or initialises.
        Analytics.mute()
        Debug.flags = emptySet()
    }

    /**
     * setup() takes the activity through create, start and resume. The optional dbg text travels
     * as the "dbg" intent extra.
     */
    private fun launch(dbg: String? = null) = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).apply { dbg?.let { putExtra("dbg", it) } }).setup()
    private fun logs(tag: String) = ShadowLog.getLogsForTag(tag).map { it.msg }
    // swaps what the activity holds privately for a mock or spy
    private fun MainActivity.put(field: String, v: Any) = MainActivity::class.java.getDeclaredField(field).run { isAccessible = true; set(this@put, v) }
    /**
     * The trailing space makes the match exact on the name: events("level_end") does not pick up a
     * line for an event named level_end_x.
     */
    private fun events(name: String) = logs("FirebaseAnalytics").filter { it.startsWith("event $name ") }

    @Test fun launchSetsFlagsOrStartsServicesAndFadesThePoster() {
        // With the debug flags "noads,coins_50", the comma-separated text becomes two flags. Ads
        // are muted and nothing at all is logged to analytics, not even the collection switch.
        launch("noads,coins_50").pause().stop().destroy()
        assertEquals(setOf("noads", "coins_50"), Debug.flags)
        assertTrue(Ads.muted)
        assertFalse(Ads.rewardedReady)
        assertEquals(emptyList<String>(), logs("FirebaseAnalytics"))

        // Ads.muted is static and survives the first launch, so it is cleared by hand before the
        // normal launch.
        Ads.muted = false
        val c = launch()
        // Runs the posted start-up work; only after it has run are collection enabled and a
        // rewarded ad ready.
        looper.idle()
        assertTrue("collection true" in logs("FirebaseAnalytics"))
        assertTrue(Ads.rewardedReady)
        val root = c.get().findViewById<ViewGroup>(android.R.id.content)!!
        assertTrue(root.getChildAt(0) is GLSurfaceView && root.getChildAt(1) is ImageView)
        // The poster ImageView sits above the GL surface until loading is reported; a second later
        // only the surface remains.
        AndroidPlatform(c.get()).loadingShown()
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(1, root.childCount)
        c.pause().stop().destroy()
    }

    @Test fun backCallbackAsksTheGameThenSendsTheTaskBack() {
        ShadowApplication.setEnableOnBackInvokedCallback(true)
        val a = launch().get()
        val game = mock(CrownKeep::class.java)
        // The first press returns true, so the game consumes it; the second returns false, so the
        // task is sent back.
        `when`(game.back()).thenReturn(true, false)
        a.put("game", game)
        val cb = a.window.decorView.viewRootImpl.onBackInvokedDispatcher.topCallback!!
        // game.back() is posted to the render thread, which has no GL surface here: run what it was handed.
        fun back() {
            cb.onBackInvoked()
            // Exactly one runnable is expected per press; pop() takes it off so the next press
            // starts from an empty queue.
            assertEquals(1, a.runnables.size)
            a.runnables.pop().run()
        }
        back()
        assertFalse(shadowOf(a).isTaskMovedToBack)
        back()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        verify(game, times(2)).back()
    }

    @Test fun platformReachesAdsAnalyticsReviewAndPrivacy() {
        val a = launch().get()
        val p = AndroidPlatform(a)
        val seen = mutableListOf<String>()
        p.showInterstitial("result") { seen += "done" }
        p.showRewarded("shop_gems", { seen += "reward" }) { seen += "closed" }
        assertEquals(listOf("done", "reward", "closed"), seen)
        assertTrue(events("ad_shown")[0].contains("ad_format=interstitial") && events("ad_shown")[0].contains("ad_placement=result"))
        assertTrue(events("ad_shown")[1].contains("ad_format=rewarded"))
        assertTrue(p.rewardedReady())
        Ads.muted = true
        assertFalse(p.rewardedReady())
        // While muted, showRewarded grants no reward and calls only the closed callback.
        p.showRewarded("continue", { seen += "reward" }) { seen += "closed" }
        assertEquals(listOf("done", "reward", "closed", "closed"), seen)
        Ads.muted = false

        // For example, mission 3 becomes level=3 and level_name=mission_3, result "win" gives
        // success=yes, and the Boolean true is logged as yes.
        p.logEvent("level_end", mapOf("mission" to 3, "result" to "win", "boss" to true))
        val e = events("level_end").single()
        for (s in listOf("level=3", "level_name=mission_3", "success=yes", "boss=yes", "result=win")) assertTrue(e, s in e)

        // Two requests produce a single app_review_flow event with outcome shown.
        p.requestReview(); p.requestReview()
        assertTrue(events("app_review_flow").single().contains("review_outcome=shown"))

        p.openPrivacy()
        val i = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(Uri.parse(MainActivity.PRIVACY_URL), i.data)

        assertFalse(p.privacyOptionsRequired())
        val consents = logs("FirebaseAnalytics").count { it.startsWith("consent") }
        p.showPrivacyOptions()
        assertEquals(consents + 1, logs("FirebaseAnalytics").count { it.startsWith("consent") })
    }

    @Test fun remindersAskPermissionScheduleNotifyAndCancel() {
        val a = launch().get()
        val p = AndroidPlatform(a)
        p.askNotificationPermission()
        val asked = shadowOf(a).lastRequestedPermission
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), asked.requestedPermissions)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        // Once the permission is granted, no new request is made, so the last request stays the
        // same object.
        p.askNotificationPermission()
        assertSame(asked, shadowOf(a).lastRequestedPermission)

        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        val at = System.currentTimeMillis() + 3_600_000L
        // While the "auto" debug flag is set, no alarm is scheduled.
        Debug.flags = setOf("auto")
        p.scheduleReminders(ReminderState(at, "Bot", "skipped"))
        assertNull(am.peekNextScheduledAlarm())
        Debug.flags = emptySet()
        p.scheduleReminders(ReminderState(at, "Daily reward", "Your chest is ready"))
        val alarm = am.peekNextScheduledAlarm()!!
        assertEquals(at, alarm.triggerAtMs)

        // Firing the alarm runs the receiver, which posts a notification built from the saved
        // title and text.
        am.fireAlarm(alarm)
        looper.idle()
        val sys = app.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(sys)
        val n = nm.allNotifications.single()
        assertEquals("Daily reward", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Your chest is ready", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_stat_notify, n.smallIcon.resId)
        // The channel's sound URI ends with the raw resource id of notify.
        assertTrue(sys.getNotificationChannel(n.channelId).sound.toString().endsWith("/${R.raw.notify}"))
        val tap = shadowOf(n.contentIntent)
        // Tapping the notification opens MainActivity through an immutable activity PendingIntent.
        assertTrue(tap.isActivity && tap.isImmutable)
        assertEquals(MainActivity::class.java.name, tap.savedIntent.component!!.className)

        // Cancelling removes both the posted notification and the pending alarm.
        p.cancelReminders()
        assertTrue(nm.allNotifications.isEmpty())
        assertNull(am.peekNextScheduledAlarm())
    }

    @Suppress("DEPRECATION") // onActivityResult is how MainActivity gets the flow result
    @Test fun updatesFollowTheActivityLifecycle() {
        val c = launch()
        val a = c.get()
        // check() on create, then onResume's query; the stand-in never offers an update
        assertEquals(listOf("registerListener", "appUpdateInfo", "appUpdateInfo"), logs("AppUpdateManager"))
        val u = spy(a.updates!!)
        a.put("updates", u)
        // A result under Updates.REQUEST_CODE is routed to onFlowResult with the result code
        // unchanged.
        shadowOf(a).callOnActivityResult(Updates.REQUEST_CODE, Activity.RESULT_FIRST_USER, null)
        verify(u).onFlowResult(Activity.RESULT_FIRST_USER)
        c.pause().resume()
        verify(u).onResume()
        AndroidPlatform(a).onLobby()
        verify(u).installIfReady()
        c.pause().stop().destroy()
        verify(u).destroy()
        assertEquals("unregisterListener", logs("AppUpdateManager").last())
        assertFalse("completeUpdate" in logs("AppUpdateManager"))
    }

    private fun consent(status: ConsentStatus, purposes: String?, vendors: String?): String {
        // The package name plus "_preferences" is the default SharedPreferences file. A null value
        // removes the key, and commit() writes synchronously before Consent.apply reads it.
        app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE).edit()
            .putString("IABTCF_PurposeConsents", purposes).putString("IABTCF_VendorConsents", vendors).commit()
        Consent.apply(app, object : ConsentInformation { override val consentStatus = status })
        return logs("FirebaseAnalytics").last()
    }
    /**
     * A vendor string 755 characters long whose only '1' is the last character, so only that
     * vendor position has consent.
     */
    private val google = "0".repeat(754) + "1"

    @Test fun consentMapsTcfPurposesForTheGoogleVendor() {
        // purposes 1, 3, 4 granted, 7 not
        assertEquals("consent {ANALYTICS_STORAGE=GRANTED, AD_STORAGE=GRANTED, AD_USER_DATA=DENIED, AD_PERSONALIZATION=GRANTED}",
            consent(ConsentStatus.REQUIRED, "1011000", google))
    }

    // ---- rules the jobs rest on

    @Test fun consentRules() {
        val all = "1111111"
        // NOT_REQUIRED with no TCF strings denies nothing. REQUIRED with every purpose but no
        // vendor string grants nothing. OBTAINED with that vendor's character set to '0' also
        // grants nothing.
        assertFalse("DENIED" in consent(ConsentStatus.NOT_REQUIRED, null, null))
        assertFalse("GRANTED" in consent(ConsentStatus.REQUIRED, all, null))
        assertFalse("GRANTED" in consent(ConsentStatus.OBTAINED, all, "1".repeat(754) + "0"))
        // "111111" has no seventh purpose, so AD_USER_DATA is denied while AD_PERSONALIZATION is
        // still granted.
        assertTrue(consent(ConsentStatus.OBTAINED, "111111", google).contains("AD_USER_DATA=DENIED, AD_PERSONALIZATION=GRANTED"))
    }

    // Ads reads the wall clock, which Robolectric does not move: set back when the last ad was shown.
    private fun shownAgo(ms: Long) = Ads::class.java.getDeclaredField("lastShown").run { isAccessible = true; set(null, System.currentTimeMillis() - ms) }

    @Test fun adCooldownCountsFromEitherFormat() {
        val p = AndroidPlatform(launch().get())
        var done = 0
        p.showRewarded("shop_gems", {}) {}
        p.showInterstitial("result") { done++ }
        // A cooldown started by either format blocks the interstitial at 59 000 ms and lets it
        // show at 60 000 ms. A blocked or muted interstitial still calls its done callback, so
        // done reaches 3 and then 4, while ad_shown stays at 2.
        shownAgo(59_000)
        p.showInterstitial("result") { done++ }
        assertEquals(1, events("ad_shown").size)
        shownAgo(60_000)
        p.showInterstitial("result") { done++ }
        assertEquals(3, done)
        assertTrue(events("ad_shown")[1].contains("ad_format=interstitial"))
        Ads.muted = true
        p.showInterstitial("result") { done++ }
        assertEquals(4, done)
        assertEquals(2, events("ad_shown").size)
    }

    @Test fun analyticsParameterRules() {
        Analytics.init(app)
        // A 45-character name is logged under its first 40 characters. Of the 30 parameters, p1 to
        // p25 are kept and p26 onward are dropped.
        Analytics.log("x".repeat(45), (1..30).associate { "p$it" to it })
        val e = events("x".repeat(40)).single()
        assertTrue("p25=25" in e && "p26" !in e)
        // String values are cut to 100 characters and floats pass through. A non-numeric mission
        // adds no level, and without "win" success is no.
        Analytics.log("level_end", mapOf("mission" to "7", "f" to 1.5f, "s" to "y".repeat(120)))
        val end = events("level_end").single()
        for (s in listOf("success=no", "f=1.5", "y".repeat(100))) assertTrue(end, s in end)
        assertFalse("y".repeat(101) in end)
        assertFalse("level=" in end)
        // level_start gets level from the mission but no success parameter.
        Analytics.log("level_start", mapOf("mission" to 2))
        val start = events("level_start").single()
        assertTrue("level=2" in start && "success" !in start)
        Analytics.mute()
        Analytics.log("after_mute")
        assertTrue(events("after_mute").isEmpty())
    }

    @Test fun reminderPostsOnlyWhenAllowed() {
        Reminders.save(app, ReminderState(1L, "Daily reward", "ready"))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Reminders are not allowed until POST_NOTIFICATIONS is granted, and they stay disallowed
        // while notifications are disabled. The receiver posts only once both conditions hold, and
        // it accepts a null intent.
        assertFalse(Reminders.allowed(app))
        ReminderReceiver().onReceive(app, null)
        assertTrue(nm.allNotifications.isEmpty())
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        nm.setNotificationsEnabled(false)
        assertFalse(Reminders.allowed(app))
        nm.setNotificationsEnabled(true)
        ReminderReceiver().onReceive(app, null)
        assertEquals(1, nm.allNotifications.size)
    }
}
