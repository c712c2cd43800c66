package com.lorlerel.crownkeep

import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import java.util.Random
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * 30-mission ladder. Difficulty scales with mission number.
 */
object Missions {
    const val COUNT = 30
    const val BOSS_COINS = 15  // coins a boss drops, as counted in the expected income

    /** HP scale per mission number. */
    private val HP_MUL = listOf(1 to 1f, 3 to 1f, 5 to 1.25f, 10 to 1.55f, 20 to 1.45f, 25 to 1.22f, 30 to 1.07f)

    /** 14 base pads, present in every mission. */
    private val BASE_PADS = listOf(
        PadDef(0,  Kind.TOWER,  5, -1,  0.92f, +1f),
        PadDef(1,  Kind.TOWER,  10, 0,  0.86f, -1f),
        PadDef(2,  Kind.TOWER,  15, 1,  0.80f, +1f),
        PadDef(3,  Kind.WALL,   20, 2,  0.76f, -1f),
        PadDef(4,  Kind.CASTLE, 30, 3,  1.00f, 0f),
        PadDef(5,  Kind.TOWER,  30, 4,  0.68f, +1f),
        PadDef(6,  Kind.TOWER,  30, 4,  0.63f, -1f),
        PadDef(7,  Kind.WALL,   45, 5,  0.58f, +1f),
        PadDef(8,  Kind.TOWER,  50, 6,  0.52f, -1f),
        PadDef(9,  Kind.TOWER,  50, 7,  0.46f, +1f),
        PadDef(10, Kind.CASTLE, 80, 8,  1.00f, 0f),
        PadDef(11, Kind.TOWER,  70, 9,  0.38f, -1f),
        PadDef(12, Kind.WALL,   70, 11, 0.33f, +1f),
        PadDef(13, Kind.TOWER,  90, 10, 0.27f, +1f),
    )
    private val EXTRA_PADS = listOf(   // join from mission 12 on
        PadDef(14, Kind.TOWER,  100, 13, 0.72f, -1f),
        PadDef(15, Kind.CASTLE, 140, 14, 1.00f, 0f),
        PadDef(16, Kind.TOWER,  120, 12, 0.21f, -1f),
    )

    private val cache = HashMap<Int, MissionParams>()

    /**
     * Params are built once per mission number and the same instance is returned on later calls.
     */
    fun params(n: Int): MissionParams = cache.getOrPut(n) { makeParams(n) }

    /** HP scale for mission n: piecewise-linear that follows HP_MUL. */
    fun hpMul(n: Int): Float {
        var prev = HP_MUL[0]
        for (i in 1 until HP_MUL.size) {
            val (mn, mm) = HP_MUL[i]
            val (pn, pm) = prev
            if (n <= mn) {
                // Linear blend between the surrounding control points, e.g. n=7 lies between (5,
                // 1.25) and (10, 1.55), so 1.25 + 0.30 * 2/5 = 1.37. Any n up to 3 gets 1.
                return pm + (mm - pm) * (n - pn) / (mn - pn)
            }
            prev = HP_MUL[i]
        }
        // Past the last control point (n > 30) the final scale, 1.07, holds.
        return prev.second
    }

    /** Total wave count for mission n (6..15). */
    fun waveCount(n: Int): Int {
        // Spreads 9 extra waves over missions 1..30: n=1 gives 6, n=15 gives 6 + round(4.34) = 10,
        // n=30 gives 15.
        return 6 + ((n - 1) * 9f / 29f).roundToInt()
    }

    /** Generates mission n's wave plan (count / gap / enemyHp / coins / bosses / pattern) and pad prices. */
    private fun makeParams(n: Int): MissionParams {
        // d runs from 0 at mission 1 to 1 at mission 30.
        val d = (n - 1) / (COUNT - 1f)
        val W = waveCount(n)
        val tut = n <= 3
        // Escalation within a mission is gentler; the mission's overall difficulty comes from
        // HP/count from mission number. Peak concentrates on the last wave + boss.
        val waves = (1..W).map { i ->
            val f = (i - 1) / (W - 1f).coerceAtLeast(1f)
            // e.g. mission 1, wave 1: 16.5 * 1 * 0.85 = 14.03, rounded to 14 enemies.
            val count = ((10 + i * 6.5f) * (1f + 0.45f * d) * (if (tut) 0.85f else 1f)).roundToInt()
            val mulHp = hpMul(n)
            val hp = ((17f * d.toDouble().pow(0.65).toFloat()) + 3.2f) * mulHp
            // The first wave gets 15% of the mission HP and the last gets 100% (f = 1); HP never
            // drops below 1.
            val enemyHp = max(1f, (0.15f + 0.85f * f.toDouble().pow(1.3).toFloat()) * hp * (if (tut) 0.85f else 1f))
            val bosses = when {
                n < 3 -> 0
                // The final wave carries 1 boss, 2 from mission 14 and 3 from mission 24.
                i == W -> 1 + (if (n >= 14) 1 else 0) + (if (n >= 24) 1 else 0)
                // Mid-mission bosses come every k-th wave from wave 3, with k = max(2, 5 -
                // (n-5)/7): 5 for n 5..11, 4 for 12..18, 3 for 19..25, 2 for 26..30.
                n >= 5 && i >= 3 && i % max(2, 5 - (n - 5) / 7) == 0 ->
                    if (n >= 22 && f > 0.5f) 2 else 1
                else -> 0
            }
            // The spawn gap shrinks with wave and mission but never goes below 0.14.
            WaveDef(
                count, max(0.14f, 0.36f - 0.018f * i - 0.02f * d), enemyHp,
                (1.55f + 0.04f * i) * (1f + 0.12f * d), bosses, 1,
            )
        }
        // Base pad prices are scaled to the expected income of the early waves.
        val early = waves.take(max(2, (W * 0.75f).roundToInt()))
        val expIncome = early.sumOf { it.count * it.coins + it.bosses * BOSS_COINS }
        val base = BASE_PADS + if (n >= 12) EXTRA_PADS else emptyList()
        val baseSum = base.sumOf { it.cost }
        // Clamped so prices stay between 0.3x and 2.2x of the base table whatever the income
        // estimate.
        val mul = (expIncome * 0.95f / baseSum).coerceIn(0.30f, 2.20f)
        val pads = base.mapIndexed { i, p ->
            val cost = if (i == 0) 5 else max(5, (p.cost * mul / 5f).roundToInt() * 5)
            PadDef(p.id, p.kind, cost, p.req, p.s, p.side)
        }
        // Tutorial missions keep 25; others get 20 at mission 1, rising to 30 at mission 30.
        val keep = if (tut) 25f else 20f + (10f * d).roundToInt()   // early missions tolerate leaks better
        return MissionParams(n, waves, pads, keep)
    }

    /**
     * Mission geometry. Mission 1 uses the fixed Level layout. From mission 2 on, up to 60 seeded
     * layouts are generated and the first one without validation problems is used; if none passes,
     * mission 1's geometry is used with this mission's params.
     */
    fun layout(n: Int): Layout {
        val p = params(n)
        if (n == 1) return Layout(MissionDef(p, Level.ctrl1, Level.river1, Level.pond1, 1))
        var last: Layout? = null
        repeat(60) { i ->
            val mdef = geometry(p, n * 7919 + i * 104729) ?: return@repeat
            val layout = Layout(mdef); last = layout
            if (layout.problems().isEmpty()) return layout
        }
        // fallback: the fixed mission 1 geometry
        return last?.takeIf { it.problems().isEmpty() } ?: Layout(MissionDef(p, Level.ctrl1, Level.river1, Level.pond1, n))
    }

    private fun geometry(p: MissionParams, seed: Int): MissionDef? {
        val rng = Random(seed.toLong())
        fun r(a: Float, b: Float) = a + rng.nextFloat() * (b - a)
        // wiggle(): shallow, gentle organic bends along z.
        fun wiggle(amp: Float, per: Float, ph: Float, z: Float) =
            MathUtils.sin((17f - z) / per * MathUtils.PI2 + ph) * amp

        val zc = r(2.5f, 11.5f)                           // castle centre z
        val xc = r(-1.2f, 5.0f)
        val zEnd = r(-25.6f, -24.4f)

        // Deterministic noded path from the seeded RNG.
        val amp = r(3.6f, 5.2f)
        val per = r(13f, 20f)
        val ph = r(0f, MathUtils.PI2)
        val pts = ArrayList<Vector2>()
        // Shallow start, then organic.
        val sx = (wiggle(amp, per, ph, 17f) * 0.55f).coerceIn(-3.5f, 3.5f)
        pts.add(Vector2(sx, 17f))
        var z = 17f
        var passed = false
        while (true) {
            z -= r(3.2f, 5.0f)               // next node, forward (-z)
            // Once the path nears the castle, three nodes 2.6 apart are placed through its centre.
            // The mirrored cx offsets keep entry and exit symmetric.
            if (!passed && z < zc + 5.2f) {
                // If the previous node was left far off-centre, steer it back first.
                val last = pts.last()
                if (last.y < 17f) last.x = last.x.coerceIn(xc - 3.2f, xc + 3.2f)
                // three nodes through the castle centre
                val cx = r(-0.25f, 0.25f)
                pts.add(Vector2(xc + cx, zc + 2.6f)); pts.add(Vector2(xc, zc)); pts.add(Vector2(xc - cx, zc - 2.6f))
                passed = true
                z = zc - 2.6f - r(3.2f, 4.2f)   // exit with a nice length too
                // An exit node is added only if it stays clear of the end node.
                if (z >= zEnd + 2.6f) pts.add(Vector2((wiggle(amp, per, ph, z) + r(-0.7f, 0.7f)).coerceIn(-5.4f, 5.4f).coerceIn(xc - 3.2f, xc + 3.2f), z))
                continue
            }
            // Stops 2.6 short of zEnd so the final node is not crowded.
            if (z < zEnd + 2.6f) break
            pts.add(Vector2((wiggle(amp, per, ph, z) + r(-0.7f, 0.7f)).coerceIn(-5.4f, 5.4f), z))
        }
        // last node near centre
        pts.add(Vector2((wiggle(amp, per, ph, zEnd) * 0.5f).coerceIn(-3f, 3f), zEnd))
        val path = Path(pts)

        val cp = Vector3(xc, 0f, zc)
        val pond = Vector2(r(-8.1f, -7.3f), cp.z + r(0.3f, 1.6f))   // pond beside the castle
        // Returning null makes layout() try the next seed.
        if (path.dist(pond.x, pond.y) < 5.3f) return null  // pond must stay away from the path
        val river = ArrayList<Vector2>()
        river.add(Vector2(pond.x + 1.4f, pond.y - 0.6f))
        // River nodes within 2.5 of the castle's x stay closer to its z line.
        for (x in listOf(-2.5f, 1.5f, 5f, 8.5f, 12.5f)) {
            val atCastleX = abs(x - cp.x) < 2.5f
            val zOff = if (atCastleX) r(-0.3f, 0.3f) else r(-0.9f, 0.9f)
            river.add(Vector2(x, cp.z + zOff))
        }

        return MissionDef(p, pts, river, pond, seed)
    }
}
