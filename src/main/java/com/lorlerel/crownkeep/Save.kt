/*
 * Mirrors the player profile between plain fields and one libGDX Preferences store named
 * "crownkeep". load must run first: it binds the store, reads each key with a default and clamps
 * the mission numbers. flush writes every field back and commits, but does nothing until load has
 * bound the store. wipe clears the store and reloads the defaults. Stars and upgrade levels are
 * kept as comma-separated strings.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Preferences

/** Persistent profile: unlocked missions, chosen mission, stars, meta upgrades,
 *  settings toggles and engagement counters. */
object Save {
    /**
     * Null until load runs; flush and wipe use it to know whether a store is bound.
     */
    private var prefs: Preferences? = null
    /** Missions unlocked so far (1-based). */
    var unlocked = 1
    var selected = 1
    val stars = IntArray(Missions.COUNT) // stars per mission
    var gems = 0
    val up = IntArray(Meta.UPGRADES.size)
    var musicOn = true
    var soundOn = true
    var vibrationOn = true

    var lang = ""
    var dailyStreak = 0
    var dailyDate = ""
    var dailyPopupDate = ""
    var chestAt = 0L
    var adGemsDay = ""
    var adGemsLeft = Meta.AD_GEMS_PER_DAY

    var lastPlayAt = 0L
    var firstOpenAt = 0L
    var sessions = 0
    var endsSinceInterstitial = 0
    var reviewAsked = false
    var notifyAsked = false
    var wins = 0
    var plays = 0

    /**
     * Sum over every mission; missions never played count 0.
     */
    val totalStars get() = stars.sum()

    fun load() {
        val pr = Gdx.app.getPreferences("crownkeep").also { prefs = it }
        // Clamped so a corrupt or out-of-range value still leaves a valid mission count, e.g. 0
        // becomes 1.
        unlocked = pr.getInteger("unlocked", 1).coerceIn(1, Missions.COUNT)
        // Defaults to the highest unlocked mission and may not exceed it, e.g. stored 7 with 4
        // unlocked gives 4.
        selected = pr.getInteger("selected", unlocked).coerceIn(1, unlocked)
        // Comma-separated ints, padded with 0 to n entries
        fun ints(key: String, n: Int): IntArray {
            // Unparsable entries are dropped rather than zeroed, so "3,x,1" yields [3,1] and later
            // values shift down; an empty string yields no parts.
            val parts = pr.getString(key, "").split(",").mapNotNull { it.trim().toIntOrNull() }
            // Missing tail entries become 0 and extra entries are ignored, e.g. "3,2" for 5
            // missions gives 3,2,0,0,0.
            return IntArray(n) { if (it in parts.indices) parts[it] else 0 }
        }
        // copyInto keeps the same array object, so any held reference to stars or up sees the
        // loaded values.
        ints("stars", stars.size).copyInto(stars)
        gems = pr.getInteger("gems", 0)
        ints("up", up.size).copyInto(up)
        musicOn = pr.getBoolean("music", true)
        soundOn = pr.getBoolean("sound", true)
        vibrationOn = pr.getBoolean("vibration", true)
        lang = pr.getString("lang", "")
        dailyStreak = pr.getInteger("dailyStreak", 0)
        dailyDate = pr.getString("dailyDate", "")
        dailyPopupDate = pr.getString("dailyPopup", "")
        chestAt = pr.getLong("chestAt", 0L)
        adGemsDay = pr.getString("adGemsDay", "")
        adGemsLeft = pr.getInteger("adGemsLeft", Meta.AD_GEMS_PER_DAY)
        lastPlayAt = pr.getLong("lastPlay", 0L)
        firstOpenAt = pr.getLong("firstOpen", 0L)
        sessions = pr.getInteger("sessions", 0)
        endsSinceInterstitial = pr.getInteger("endsSinceAd", 0)
        reviewAsked = pr.getBoolean("reviewAsked", false)
        notifyAsked = pr.getBoolean("notifyAsked", false)
        wins = pr.getInteger("wins", 0)
        plays = pr.getInteger("plays", 0)
    }

    fun flush() {
        // Some keys differ from field names (dailyPopup, lastPlay, firstOpen, endsSinceAd); load
        // reads those same keys.
        val pr = prefs ?: return
        pr.putInteger("unlocked", unlocked)
        pr.putInteger("selected", selected)
        pr.putString("stars", stars.joinToString(","))
        pr.putInteger("gems", gems)
        pr.putString("up", up.joinToString(","))
        pr.putBoolean("music", musicOn)
        pr.putBoolean("sound", soundOn)
        pr.putBoolean("vibration", vibrationOn)
        pr.putString("lang", lang)
        pr.putInteger("dailyStreak", dailyStreak)
        pr.putString("dailyDate", dailyDate)
        pr.putString("dailyPopup", dailyPopupDate)
        pr.putLong("chestAt", chestAt)
        pr.putString("adGemsDay", adGemsDay)
        pr.putInteger("adGemsLeft", adGemsLeft)
        pr.putLong("lastPlay", lastPlayAt)
        pr.putLong("firstOpen", firstOpenAt)
        pr.putInteger("sessions", sessions)
        pr.putInteger("endsSinceAd", endsSinceInterstitial)
        pr.putBoolean("reviewAsked", reviewAsked)
        pr.putBoolean("notifyAsked", notifyAsked)
        pr.putInteger("wins", wins)
        pr.putInteger("plays", plays)
        pr.flush()
    }

    /** Clears and persists the stored profile, then reloads the defaults. */
    fun wipe() {
        // The cleared store is committed before reloading, so load finds no keys and resets every
        // field to its default.
        prefs?.clear()
        prefs?.flush()
        load()
    }
}
