package com.lorlerel.crownkeep

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build

/** Daily-reward reminder: the state is kept in prefs so the alarm's receiver can post it after the process died. */
object Reminders {
    private const val PREFS = "reminders"
    private const val CHANNEL = "daily"
    private const val ID = 1

    fun allowed(ctx: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; the user can still switch notifications off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.N || nm(ctx).areNotificationsEnabled()
    }

    fun save(ctx: Context, s: ReminderState) {
        prefs(ctx).edit().putLong("at", s.at).putString("title", s.title).putString("text", s.text).apply()
    }

    // Inexact alarm: a daily reminder needs no exact-alarm permission. Setting it again replaces the old one.
    fun schedule(ctx: Context) {
        val at = prefs(ctx).getLong("at", 0L)
        if (at > 0L) alarms(ctx).set(AlarmManager.RTC_WAKEUP, at, alarm(ctx))
    }

    fun cancel(ctx: Context) {
        alarms(ctx).cancel(alarm(ctx))
        nm(ctx).cancel(ID)
    }

    // Called by the receiver when the alarm fires.
    fun post(ctx: Context) {
        val p = prefs(ctx)
        val title = p.getString("title", null) ?: return
        val sound = Uri.parse("android.resource://${ctx.packageName}/${R.raw.notify}")
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the sound belongs to the channel, not the notification.
            nm(ctx).createNotificationChannel(NotificationChannel(CHANNEL, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT).apply {
                setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
            })
            Notification.Builder(ctx, CHANNEL)
        } else @Suppress("DEPRECATION") Notification.Builder(ctx).setSound(sound)
        val open = Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        b.setSmallIcon(R.drawable.ic_stat_notify).setContentTitle(title).setContentText(p.getString("text", ""))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(ctx, 0, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        if (allowed(ctx)) nm(ctx).notify(ID, b.build())
    }

    private fun alarm(ctx: Context) = PendingIntent.getBroadcast(ctx, 0, Intent(ctx, ReminderReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private fun alarms(ctx: Context) = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private fun nm(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}

/** Registered in the manifest, so the alarm reaches it even when the game is not running. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, i: Intent?) = Reminders.post(ctx)
}
