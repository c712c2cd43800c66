package com.lorlerel.crownkeep

import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Meta progression: permanent upgrades, mission rewards, daily reward, free chest and ad gems.
 */
object Meta {

    class Upgrade(val key: String, val title: String, val icon: String,
                  val max: Int, val base: Int, val growth: Double, val per: Float, val fmt: String)

    val UPGRADES = listOf(
        Upgrade("hero_dmg",  "HERO DAMAGE",   "sword",  10, 15, 1.38, 0.15f, "+%d%% damage"),
        Upgrade("hero_rate", "FIRE RATE",     "bolt",   10, 15, 1.38, 0.08f, "+%d%% attack speed"),
        Upgrade("tower_dmg", "TOWER POWER",   "tower",  10, 20, 1.38, 0.15f, "+%d%% tower damage"),
        Upgrade("gold",      "STARTING GOLD", "coin",    8, 12, 1.42, 5f,    "+%d gold at start"),
        Upgrade("keep",      "KEEP HEALTH",   "heart",   8, 18, 1.40, 0.10f, "+%d%% keep health"),
        Upgrade("magnet",    "COIN MAGNET",   "magnet",  6, 12, 1.45, 0.35f, "+%d%% pickup radius")
    )

    /** Cost of the next level, rounded to a clean number. */
    fun upCost(i: Int): Int = roundTo(UPGRADES[i].base * UPGRADES[i].growth.pow(Save.up[i]), 5)
    fun upMaxed(i: Int) = Save.up[i] >= UPGRADES[i].max

    /** The number shown for upgrade [i] at level [lvl]. */
    fun upShown(i: Int, lvl: Int): Int {
        val u = UPGRADES[i]
        return when (u.key) {
            "gold"   -> (u.per * lvl).roundToInt()
            "magnet" -> ((u.per * lvl / 2.3f) * 100f).roundToInt()   // pickup radius +%
            else     -> (u.per * lvl * 100f).roundToInt()
        }
    }
    /** Bonus of the upgrade with this key at its saved level. */
    private fun upgradeValue(key: String): Float =
        UPGRADES.indexOfFirst { it.key == key }.let { UPGRADES[it].per * Save.up[it] }

    /** Aggregated multipliers from the saved upgrade levels. */
    fun mods(): Mods {
        // Debug "up" forces every level to min(force, max) only while mods are built; the saved
        // levels are restored afterwards. The default -1 means no override.
        val force = Debug.num("up", -1f).toInt()
        if (force < 0) return mods0()
        val saved = Save.up.copyOf()
        for (i in Save.up.indices) Save.up[i] = minOf(force, UPGRADES[i].max)
        return mods0().also { saved.copyInto(Save.up) }
    }
    private fun mods0(): Mods = Mods(
        heroDmg = 1f + upgradeValue("hero_dmg"),
        heroRate = 1f + upgradeValue("hero_rate"),
        towerDmg = 1f + upgradeValue("tower_dmg"),
        startGold = upgradeValue("gold").roundToInt(),
        keepMul = 1f + upgradeValue("keep"),
        magnet = 2.3f + upgradeValue("magnet")
    )

    // ----- Rewards --------------------------------------------------------------------------

    class Reward(val gems: Int, val firstClear: Boolean, val newStars: Int)

    fun reward(n: Int, win: Boolean, stars: Int, wave: Int): Reward {
        // A loss pays 1 + wave / 3, so wave 7 gives 3 gems.
        if (!win) return Reward(gems = 1 + wave / 3, firstClear = false, newStars = 0)
        // n is 1-based. A best of 0 stars means this win is the first clear.
        val best = Save.stars[n - 1]
        val first = best == 0
        // Example: mission 6, 3 stars, first clear gives 4 + 2 + 6 + 10 + 8 = 30.
        var g = 4 + n / 3 + 2 * stars
        if (first) g += 10
        if (stars == 3 && best < 3) g += 8
        return Reward(gems = g, firstClear = first, newStars = (stars - best).coerceAtLeast(0))
    }

    // ----- Daily reward (7-day streak) ------------------------------------------------------

    // Günlük: Day 7 is the big pull.
    val DAILY = intArrayOf(5, 10, 15, 20, 25, 30, 80)

    private fun today(): LocalDate = LocalDate.now()

    /**
     * Compares ISO date strings in the device zone. Any stored date other than today, including a
     * later one, counts as ready.
     */
    fun dailyReady(): Boolean = Save.dailyDate != today().toString()

    /** The day shown (1..7). Breaks the streak if more than a day was missed. */
    fun dailyDay(): Int {
        if (dailyReady()) {
            val ok = Save.dailyDate == today().minusDays(1).toString()
            // A streak continues only if the last claim was yesterday; after day 7 it wraps to 1 +
            // 7 % 7 = 1.
            return if (ok) 1 + Save.dailyStreak % 7 else 1
        }
        // Already claimed today: shows the stored streak day.
        return Save.dailyStreak.coerceIn(1, 7)
    }

    /** Grants today's reward and returns the gems it was worth. */
    fun claimDaily(): Int {
        if (!dailyReady()) return 0
        val day = dailyDay()
        val gems = DAILY[day - 1]
        Save.dailyStreak = day
        Save.dailyDate = today().toString()
        Save.gems += gems
        Save.flush()
        return gems
    }

    /** Epoch millis when the daily reward is next claimable. */
    fun dailyReadyAt(): Long =
        if (dailyReady()) System.currentTimeMillis()
        else today().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()

    // ----- Free chest (every 6 hours) --------------------------------------------------------

    const val CHEST_MS: Long = 6 * 60 * 60 * 1000L   // bedava sandık her 6 saatte

    fun chestReady(): Boolean = System.currentTimeMillis() >= Save.chestAt

    /** Opens the chest. Returns the gems it held (0 if not ready). */
    fun openChest(): Int {
        if (!chestReady()) return 0
        // 6 to 12 gems plus unlocked / 4; with 9 unlocked that is 8 to 14.
        val gems = 6 + Random.nextInt(0, 7) + Save.unlocked / 4
        Save.gems += gems
        // The next chest is timed from this opening, not from the previous chestAt.
        Save.chestAt = System.currentTimeMillis() + CHEST_MS
        Save.flush()
        return gems
    }

    // ----- Reklam karşılığı elmas (günde 5) -------------------------------------------------

    /** Gün değiştiyse sayacı yeniler. */
    fun adGemsCheckDay() {
        val today = today().toString()
        if (Save.adGemsDay != today) {
            Save.adGemsDay = today
            Save.adGemsLeft = AD_GEMS_PER_DAY
        }
    }

    /** Sırada oynanacak görev: en eski yıldızsız açık görev. */
    fun nextMission(): Int {
        for (n in 1..Missions.COUNT) {
            if (Save.stars[n - 1] == 0 && n <= Save.unlocked) return n
        }
        // Reached when every unlocked mission in 1..30 already has stars.
        return Save.unlocked
    }

    const val AD_GEMS = 10
    const val AD_GEMS_PER_DAY = 5

    /**
     * Nearest multiple of k, never below k: 12.4 with k = 5 gives 10, and 1.0 gives 5.
     */
    private fun roundTo(value: Double, k: Int): Int = ((value / k).roundToInt() * k).coerceAtLeast(k)
}
