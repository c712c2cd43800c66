package com.lorlerel.crownkeep

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Firebase Analytics wrapper. Collection is explicitly enabled on init;
 * every call is a no-op when analytics is unavailable or muted.
 */
object Analytics {
    private var fa: FirebaseAnalytics? = null

    fun init(ctx: Context) {
        if (fa != null) return // already initialized
        // If getInstance throws, fa stays null, so every log is a no-op and a later init tries
        // again.
        fa = runCatching { FirebaseAnalytics.getInstance(ctx.applicationContext).apply { setAnalyticsCollectionEnabled(true) } }.getOrNull()
    }

    // Stops all further events.
    fun mute() {
        fa = null
    }

    fun log(name: String, params: Map<String, Any> = emptyMap()) {
        val a = fa ?: return
        val b = Bundle()
        for ((k, v) in params.entries.take(25)) { // at most 25 params per event
            // Ints are widened to Long and Floats to Double. Booleans are sent as "yes" or "no"
            // strings.
            when (v) {
                is Int -> b.putLong(k, v.toLong())
                is Long -> b.putLong(k, v)
                is Float -> b.putDouble(k, v.toDouble())
                is Double -> b.putDouble(k, v)
                is Boolean -> b.putString(k, if (v) "yes" else "no")
                else -> b.putString(k, v.toString().take(100)) // values truncated to 100 chars
            }
        }
        // Level events also carry the standard level / level_name params.
        if (name == "level_start" || name == "level_end") {
            (params["mission"] as? Int)?.let { m ->
                b.putLong("level", m.toLong())
                b.putString("level_name", "mission_$m")
            }
        }
        // success is "yes" only when result equals "win". A missing result gives "no".
        if (name == "level_end") b.putString("success", if (params["result"] == "win") "yes" else "no")
        runCatching { a.logEvent(name.take(40), b) } // event names truncated to 40 chars
    }

    // Sets a user property; failures are ignored.
    fun userProperty(key: String, value: String) {
        runCatching { fa?.setUserProperty(key, value) }
    }
}
