package com.lorlerel.crownkeep

import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import java.util.Random
import kotlin.math.abs
import kotlin.math.min

/**
 * Deterministic map placement. Pads, castle spots, house spots and village
 * props are placed relative to the path and checked against the path, river,
 * pond, map edge and each other. Also owns the terrain height grid
 * (flat near the path, carved near water).
 */
class Layout(val def: MissionDef) {
    val path = Path(def.ctrl)
    val padPos = ArrayList<Vector3>()
    val buildPos = ArrayList<Vector3>()
    val buildYaw = ArrayList<Float>()
    val wallS = ArrayList<Float>()
    val basePos = Vector3()
    val gatePos = Vector3()
    /** Free build spots in rings around the base. */
    val houseSpots = ArrayList<Vector3>()

    // River and pond geometry shared by placement and terrain.
    val river = Path(def.river)
    val pond = Vector3(def.pond.x, 0f, def.pond.y)
    val pondR = Level.pondR
    val bridgePos = Vector3()
    /** Village props: kind, position and yaw. */
    val village = ArrayList<Triple<String, Vector3, Float>>()

    /** Distance to the nearest water: the river path or the widened pond edge. */
    fun waterDist(x: Float, z: Float): Float {
        // At the pond rim this equals WATER_W, so pond and river share the thresholds written as
        // WATER_W plus a clearance. A point 4 from the pond centre gives 4 - 2.3 + 1.35 = 3.05.
        val dp = Vector2.len(x - pond.x, z - pond.z) - pondR + WATER_W
        return minOf(river.dist(x, z), dp)
    }

    var baseYaw = 0f
    var gateYaw = 0f
    var bridgeS = 0f
    var bridgeYaw = 0f
    /** Pads that found no valid spot and fell back to a fixed offset. */
    var padFail = 0
        private set

    // --- terrain: bilinear grid, heights safe to query anywhere ---
    private val hStep = 0.5f
    /**
     * The grid covers x from -11 to 11 and z from -34 to 19 at 0.5 spacing. The +1 keeps the far
     * edge, giving 45 by 107 samples.
     */
    private val hw = (22f / hStep).toInt() + 1
    private val hd = (53f / hStep).toInt() + 1
    private val hgrid = FloatArray(hw * hd)

    init {
        val d = Vector2(); val p = Vector3()
        val len = path.length

        path.point(len, p); path.dir(len - 0.4f, d)
        basePos.set(p.x + d.x * 1.3f, 0f, p.z + d.y * 1.3f)
        baseYaw = yaw(-d.x, -d.y)
        path.point(0.6f, gatePos); path.dir(0.6f, d); gateYaw = yaw(d.x, d.y)

        // Bridge sits at the path point nearest the river, within the first 60% of the path.
        var best = Float.MAX_VALUE; var t = 0f
        // The strict < keeps the earliest sample when distances tie.
        while (t < len * 0.6f) {
            path.point(t, p); val dd = river.dist(p.x, p.z)
            if (dd < best) { best = dd; bridgeS = t }
            t += 0.1f
        }
        path.point(bridgeS, bridgePos); path.dir(bridgeS, d); bridgeYaw = yaw(d.x, d.y)

        // padPos, buildPos, buildYaw and wallS are parallel lists, and every pad adds exactly one
        // entry to each.
        for (pad in def.pads) {
            if (pad.kind == Kind.CASTLE) {
                val c = castlePad(padPos.size)
                padPos.add(c); buildPos.add(c.cpy()); buildYaw.add(0f); wallS.add(0f); continue
            }
            // scan nearby path offsets on both sides until a spot passes ok()
            var chosen: Vector3? = null; var chosenS = pad.s
            // pad.s and DS are fractions of path length. With len 40, ds 0.012 moves the spot 0.48
            // along the path. The given side is tried before its mirror.
            outer@ for (ds in DS)
                for (side in floatArrayOf(pad.side, -pad.side)) {
                    val s = (pad.s + ds) * len
                    path.point(s, p); path.dir(s, d)
                    // (-d.y, d.x) is the normal to the path direction, so the pad sits 2.6 to one
                    // side.
                    val cx = p.x - d.y * side * 2.6f
                    val cz = p.z + d.x * side * 2.6f
                    val cand = Vector3(cx, 0f, cz)
                    if (ok(cand, 2.15f)) { chosen = cand; chosenS = pad.s + ds; break@outer }
                }
            // The fallback spot skips every check. It is counted in padFail, and problems()
            // reports it.
            val c = chosen ?: run { padFail++; path.point(pad.s * len, p); Vector3(p.x + 2.6f, 0f, p.z) }
            padPos.add(c)
            val s = chosenS * len; path.point(s, p); path.dir(s, d)
            // Wall pads build on the path itself, facing along it, and wallS keeps their arc
            // length. Other kinds build on the pad spot with no yaw or arc length.
            if (pad.kind == Kind.WALL) { buildPos.add(p.cpy()); buildYaw.add(yaw(d.x, d.y)); wallS.add(s) }
            else { buildPos.add(c.cpy()); buildYaw.add(0f); wallS.add(0f) }
        }

        // free build positions around base, each checked against path,
        // map edge, water, pads and the other spots
        var a = 0f
        // Angles 0 to 351 in 27° steps on two radii give at most 28 candidates, capped at 12
        // spots.
        while (a < 360f && houseSpots.size < 12) {
            for (r in floatArrayOf(4.4f, 6.2f)) {
                val h = Vector3(basePos.x + MathUtils.sinDeg(a) * r, 0f, basePos.z + MathUtils.cosDeg(a) * r)
                if (
                    houseSpots.size < 12 &&
                    path.dist(h.x, h.z) > 2.0f &&
                    inside(h, 1f) &&
                    waterDist(h.x, h.z) > WATER_W + 0.80f + 0.40f && // + house radius + buffer
                    padPos.all { q -> q.dst(h) > 2.0f } &&
                    houseSpots.all { q -> q.dst(h) > 1.9f }
                ) houseSpots.add(h)
            }
            a += 27f
        }
        // Deterministic village: each prop tries rings of growing radius around
        // the base and is placed only where every constraint passes.
        val want = listOf(
            "windmill" to 1.9f, "field_wheat" to 1.9f, "field_cabbage" to 1.9f,
            "field_wheat" to 1.9f, "well" to 1.0f, "haystack" to 0.8f,
            "log_pile" to 0.9f, "haystack" to 0.8f,
        )
        val taken = ArrayList<Pair<Vector3, Float>>()
        // The fixed seed offset makes the village repeat for a given mission seed. Every nextFloat
        // call shifts all later props, so reordering want or the field yaw draws moves everything
        // after it.
        val rng = Random((def.seed + 22).toLong())
        for ((n, rad) in want) {
            var placed = false
            var r = 5.2f
            // There are rings at 5.2, 6.0 … 11.2, with 24 tries 15° apart on each. A prop that
            // fits nowhere is skipped, and problems() only checks for the windmill.
            while (!placed && r < 11.5f) {
                var a2 = rng.nextFloat() * 360f
                for (i in 0 until 24) {
                    if (placed) break
                    val v = Vector3(
                        basePos.x + MathUtils.sinDeg(a2) * r, 0f,
                        basePos.z + MathUtils.cosDeg(a2) * r,
                    )
                    if (inside(v, rad + 0.6f) &&
                        path.dist(v.x, v.z) > 1.5f + rad &&
                        waterDist(v.x, v.z) > WATER_W + rad + 1f &&
                        padPos.all { q -> q.dst(v) > rad + 1.6f } &&
                        houseSpots.all { q -> q.dst(v) > rad + 1.1f } &&
                        v.dst(basePos) > 2.8f + rad &&
                        taken.all { (tp, tr) -> v.dst(tp) > rad + tr + 0.4f }
                    ) {
                        village.add(
                            Triple(
                                n, v,
                                if (n.startsWith("field")) rng.nextFloat() * 30f - 15f
                                else yaw(basePos.x - v.x, basePos.z - v.z),
                            ),
                        )
                        taken.add(v to rad); placed = true
                    }
                    a2 += 15f
                }
                r += 0.8f
            }
        }

        // This must run after all placement, because rawHeight flattens around pads, house spots,
        // village props, base and gate.
        buildHeights()
    }

    /** Terrain height before grid sampling: flat near the path, pads, village,
     *  base, gate and map edges, hills elsewhere, carved down near water. */
    private fun rawHeight(x: Float, z: Float): Float {
        val dPath = path.dist(x, z)
        var dFlat = Float.MAX_VALUE
        for (q in padPos) dFlat = min(dFlat, q.dst(x, 0f, z) - 0.9f)
        for (q in houseSpots) dFlat = min(dFlat, q.dst(x, 0f, z) - 0.8f)
        for (t in village) dFlat = min(dFlat, t.second.dst(x, 0f, z) - 1.6f)
        dFlat = min(dFlat, min(basePos.dst(x, 0f, z) - 2.8f, gatePos.dst(x, 0f, z) - 2.6f))
        // This is the distance to the nearest map edge, and it is negative outside the map.
        val edge = min(min(x - Level.X_MIN, Level.X_MAX - x), min(z - Level.Z_MIN, Level.Z_MAX - z))

        val w = waterDist(x, z)
        val mask = Noise.smoothstep(2.4f, 5.0f, dPath) *
            Noise.smoothstep(0.6f, 2.5f, dFlat) *
            Noise.smoothstep(0.8f, 3.0f, edge) *
            Noise.smoothstep(2.15f, 3.85f, w)
        // Only fbm values above 0.42 rise, so most ground stays flat before masking.
        val hill = (Noise.fbm(x * 0.16f + 3f, z * 0.16f + 11f, 5) - 0.42f)
            .coerceAtLeast(0f) * 2.2f * mask

        // Near water the height is lowered, carving the river bed and pond basin. Hills are
        // masked to 0 there, so the two terms never overlap.
        val carve = -0.70f + Noise.smoothstep(0.75f, 2.25f, w) * 0.70f
        return hill + carve
    }

    private fun buildHeights() {
        for (j in 0 until hd) for (i in 0 until hw) {
            // The grid is stored row-major, with rows along z and columns along x.
            hgrid[j * hw + i] = rawHeight(Level.X_MIN + i * hStep, Level.Z_MIN + j * hStep)
        }
    }

    /** Smooth (bilinear) terrain height, clamped to the grid. */
    fun h(x: Float, z: Float): Float {
        // The clamp to hw - 1.001 keeps i + 1 inside the row. At x = 11, fx is 44, which clamps to
        // 43.999, so i = 43 and i + 1 = 44 = hw - 1.
        val fx = ((x - Level.X_MIN) / hStep).coerceIn(0f, hw - 1.001f)
        val fz = ((z - Level.Z_MIN) / hStep).coerceIn(0f, hd - 1.001f)
        val i = fx.toInt(); val j = fz.toInt()
        val tx = fx - i; val tz = fz - j
        val a = hgrid[j * hw + i]; val b = hgrid[j * hw + i + 1]
        val c = hgrid[(j + 1) * hw + i]; val e = hgrid[(j + 1) * hw + i + 1]
        val bot = a + (b - a) * tx; val top = c + (e - c) * tx
        return bot + (top - bot) * tz
    }

    /** River z where the river comes nearest to x = 11. */
    val fallZ: Float by lazy {
        val p1 = Vector3(); var best = Float.MAX_VALUE; var z1 = 0f
        var s1 = 0f
        while (s1 <= river.length) {
            river.point(s1, p1)
            val dx = abs(p1.x - Level.X_MAX)
            if (dx < best) { best = dx; z1 = p1.z }
            s1 += 0.1f
        }
        z1
    }

    // Ground just above the waterline is walkable; so is the bridge deck.
    fun walkable(x: Float, z: Float) = h(x, z) > WATER_Y + 0.06f || onBridge(x, z)

    /** +1 when z lies beyond the river point nearest in x, otherwise -1. */
    fun riverSide(x: Float, z: Float): Int {
        val p = Vector3(); var best = Float.MAX_VALUE; var rz = 0f
        var s = 0f
        while (s <= river.length) {
            river.point(s, p)
            val d = abs(p.x - x); if (d < best) { best = d; rz = p.z }; s += 0.5f
        }
        return if (z > rz) 1 else -1
    }

    /** True inside the bridge deck rectangle. */
    fun onBridge(x: Float, z: Float): Boolean {
        val dx = x - bridgePos.x; val dz = z - bridgePos.z
        // The along axis matches yaw(), since yaw 0 faces +z. The deck spans 4.8 along its axis
        // and 2.7 across.
        val along = MathUtils.sinDeg(bridgeYaw) * dx + MathUtils.cosDeg(bridgeYaw) * dz
        val across = MathUtils.cosDeg(bridgeYaw) * dx - MathUtils.sinDeg(bridgeYaw) * dz
        return abs(along) < 2.4f && abs(across) < 1.35f
    }

    // --- helpers ---
    private fun castlePad(n: Int): Vector3 {
        val cands = listOf(
            Vector3(3.2f, 0f, 1.2f), Vector3(-3.2f, 0f, 1.2f),
            Vector3(3.4f, 0f, -1.5f), Vector3(-3.4f, 0f, -1.5f),
            Vector3(0f, 0f, 3.6f)
        )
        for (o in cands) {
            val c = Vector3(basePos).add(o)
            if (ok(c, 2.0f) && padPos.all { q -> q.dst(c) > 2.2f }) return c
        }
        // When no candidate passes, the spot is chosen by pad count without any checks, and
        // padFail is not changed.
        return Vector3(basePos).add(cands[n % cands.size])
    }
    private fun ok(c: Vector3, pathClear: Float): Boolean =
        path.dist(c.x, c.z) >= pathClear &&
        inside(c, 1.2f) &&
        padPos.all { q -> q.dst(c) > 2.3f } &&
        c.dst(basePos) > 3.0f &&
        // effective waterline — never place builds/scenery in the water
        waterDist(c.x, c.z) > WATER_W + 1.6f
    fun inside(c: Vector3, m: Float) =
        c.x > Level.X_MIN + m && c.x < Level.X_MAX - m && c.z > Level.Z_MIN + m && c.z < Level.Z_MAX - m

    /** Empty when the map passes all checks. */
    fun problems(): List<String> {
        val out = ArrayList<String>()
        if (padFail > 0) out.add("pads=$padFail")
        val p = Vector3(); var wet = false; var crossings = 0; var s = 0f
        while (s <= path.length) {
            path.point(s, p)
            val w = river.dist(p.x, p.z) < 1.75f
            // Only dry-to-wet transitions are counted, and exactly one is accepted.
            if (w && !wet) crossings++
            wet = w
            // This may add "pond" once per sample, and distinct() collapses the repeats.
            if (pond.dst(p.x, 0f, p.z) < pondR + 1.7f) out.add("pond")
            s += 0.2f
        }
        if (crossings != 1) out.add("cross=$crossings")
        // The stretch of path lying close to water must stay short.
        var wetLen = 0f; s = 0f
        while (s <= path.length) {
            path.point(s, p)
            // Each sample stands for 0.2 units of path.
            if (waterDist(p.x, p.z) < 2.25f) wetLen += 0.2f
            s += 0.2f
        }
        if (wetLen > 5f) out.add("wet=${"%.1f".format(wetLen)}")
        // Bridge must cross the river roughly perpendicular to its flow.
        val d = Vector2(); path.dir(bridgeS, d)
        var best = Float.MAX_VALUE; var bs = 0f; var rs = 0f
        while (rs <= river.length) {
            river.point(rs, p); val dd = p.dst(bridgePos)
            if (dd < best) { best = dd; bs = rs }; rs += 0.1f
        }
        val rd = Vector2(); river.dir(bs, rd)
        // With unit directions, |dot| ≤ 0.34 keeps the bridge within about 20° of perpendicular to
        // the river.
        if (abs(d.dot(rd)) > 0.34f) out.add("angle")
        // bridgeS is an arc length and must lie at least 5 from the path start and at least 12
        // from its end.
        if (bridgeS < 5f || bridgeS > path.length - 12f) out.add("bridgeS")
        if (houseSpots.size < 8) out.add("houses=${houseSpots.size}")
        if (village.none { it.first == "windmill" }) out.add("mill")
        if (padPos.any { waterDist(it.x, it.z) < WATER_W + 0.80f + 0.40f }) out.add("padwater")
        return out.distinct()
    }

    companion object {
        /** Widening added around the pond edge in waterDist. */
        const val WATER_W = 1.35f
        /** Water surface level. */
        const val WATER_Y = -0.25f
        /** Path offsets tried, nearest first, when placing a pad. */
        private val DS = floatArrayOf(0f, 0.012f, -0.012f, 0.024f, -0.024f, 0.036f, -0.036f,
            0.050f, -0.050f, 0.065f, -0.065f, 0.080f, -0.080f)

        /** Yaw in degrees for a direction on the ground plane. */
        fun yaw(dx: Float, dz: Float): Float = MathUtils.atan2(dx, dz) * MathUtils.radiansToDegrees
    }
}
