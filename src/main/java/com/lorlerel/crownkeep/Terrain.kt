/*
 * Builds every piece of static scenery once, in the constructor, and bakes it into one model per
 * nine-unit stretch of Z. The generator passes run in a fixed order and do not build meshes
 * directly: each records closures into one of three per-band job lists (props, flat
 * ground/path/water, clouds). build() then runs each non-empty band's closures against a fresh
 * ModelBuilder part and wraps the result in a Band. All random choices come from one Random seeded
 * from the layout seed, so the order of passes, and of draws inside them, fixes the layout. The
 * placement passes share the avoid list: landmarks fill it first, and vegetation both reads and
 * extends it.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute
import com.badlogic.gdx.graphics.g3d.utils.MeshBuilder
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder.VertexInfo
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import java.util.Random
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Builds the static world geometry:
 *  - ground (procedural vertex colors, banks next to the river)
 *  - dirt path & path stones
 *  - river, pond & waterfall
 *  - surrounding cliffs, mountains, clouds
 *  - props, bridge, landmarks and vegetation
 *
 * Everything is baked into one model per Z band.
 */
class Terrain(val lay: Layout) {

    // Geometry is collected into bands of BAND units along Z, each baked into its own model.
    class Band(val model: Model, val inst: ModelInstance, val zc: Float)
    /**
     * Prop bands, filled by build() in ascending Z order; a band whose job list is empty gets no
     * entry, so list index and band index can differ.
     */
    val bands = ArrayList<Band>()
    // Ground, path and water bands.
    val flatBands = ArrayList<Band>()
    /** Cloud bands, built with an emissive glow. */
    val cloudBands = ArrayList<Band>()

    // ---- Windmill sails: a separate instance, turned about sailsHub -------------
    val sailsHub = Vector3()
    /**
     * Stays null unless a village entry named "windmill" exists and Ckm.model finds the sails
     * model.
     */
    var sails: ModelInstance? = null
    /**
     * Set to the windmill's own yaw in landmarks().
     */
    var sailsYaw = 0f
    /**
     * Held only so dispose() can release it; the sails instance itself has no other owner here.
     */
    private var sailsModel: Model? = null

    /**
     * The +10 offset separates this stream from the raw seed; adding, removing or reordering any
     * rnd call below changes every placement after it.
     */
    private val rnd = Random((lay.def.seed + 10).toLong())
    /**
     * Band depth in world units; band(), Band.zc and the job arrays all depend on it.
     */
    private val BAND = 9f
    private val zStart = -46f
    /**
     * (29 - (-46)) / 9 = 8.33, truncated to 8, plus 1 gives 9 bands covering z from -46 to 35.
     */
    private val count = ((29f - zStart) / BAND).toInt() + 1
    /**
     * One list of deferred build closures per band; the closures run only inside buildSet().
     */
    private val jobs = Array(count) { ArrayList<(VB) -> Unit>() }
    /** Ground, path and water geometry. */
    private val flatJobs = Array(count) { ArrayList<(VB) -> Unit>() }
    /** Cloud puffs. */
    private val cloudJobs = Array(count) { ArrayList<(VB) -> Unit>() }

    /**
     * Names with no data are dropped, so any of these lists can be empty; every pass that picks
     * from one checks for that first.
     */
    private val pines = loadData("pine_a", "pine_b")
    private val rounds = loadData("tree_a", "tree_b")
    private val rocks = loadData("rock_a", "rock_b", "rock_c")
    private val bushes = loadData("bush_a", "bush_b")
    private val cliffCk = loadData("cliff_a", "cliff_b", "cliff_c")
    private val mountCk = loadData("mountain_a", "mountain_b", "mountain_c")
    private val clouds = loadData("cloud_a", "cloud_b", "cloud_c")

    private val path = lay.path
    /**
     * Clearance circles checked by free(): landmarks() adds the fixed features, and place() adds
     * each tree, rock and bush as it goes.
     */
    private val avoid = ArrayList<Pair<Vector3, Float>>()   // position + clearance radius

    /**
     * Order matters: landmarks() must run before vegetation() so trees keep clear of the gate,
     * base, pads and village. build() has to come last because it consumes the job lists the
     * passes fill.
     */
    init {
        ground(); pathRibbon(); water(); cliffs(); mountains(); cloudRing(); landmarks(); vegetation()
        build()
    }

    // ------------------------------------------------------------------ helpers
    private fun loadData(vararg n: String): List<Ckm.Data> =
        n.mapNotNull { Ckm.data(it) }

    /** Next value of the single terrain RNG stream, remapped to [min,max). */
    private fun rnd(min: Float, max: Float) = min + rnd.nextFloat() * (max - min)

    /**
     * Maps a world z to its band and clamps outside positions into the end bands. For example, z =
     * 0 gives floor(46 / 9) = 5, and z = -50 gives floor(-0.44) = -1, which is clamped to 0.
     */
    private fun band(z: Float) = floor((z - zStart) / BAND).toInt().coerceIn(0, count - 1)
    private fun add(z: Float, job: (VB) -> Unit) { jobs[band(z)].add(job) }
    /** Same, but into the ground/water bands. */
    private fun addFlat(z: Float, job: (VB) -> Unit) { flatJobs[band(z)].add(job) }
    /**
     * Cloud bands are built with the emissive glow in build().
     */
    private fun addCloud(z: Float, job: (VB) -> Unit) { cloudJobs[band(z)].add(job) }

    /**
     * Random.nextInt(0) throws, so callers only pass non-empty lists.
     */
    private fun <T> pick(l: List<T>): T = l[rnd.nextInt(l.size)]

    /** Splat the grass tones into the shared output color (no allocations per vertex). */
    fun grassColor(x: Float, z: Float, out: Color): Color {
        // A low-frequency fbm field picks light or dark grass, and a finer value-noise field adds
        // yellow patches.
        val n = Noise.fbm(x * 0.12f, z * 0.12f, 2)
        val patch = Noise.value(x * 0.5f, z * 0.5f, 9)
        // The blend weight is |n - 0.5| * 2.2, capped at 1 and then scaled by 0.8, so the tint
        // never fully replaces Pal.grass. For example, n = 0.8 gives 0.66 * 0.8 = 0.528 toward
        // G_LIGHT.
        out.set(Pal.grass).lerp(if (n > 0.5f) G_LIGHT else G_DARK, (abs(n - 0.5f) * 2.2f).coerceAtMost(1f) * 0.8f)
        // Yellow only enters where patch exceeds 0.6; patch = 0.9 gives a weight of 0.27.
        out.lerp(G_YELLOW, (patch - 0.6f).coerceAtLeast(0f) * 0.9f)
        // fade back to plain grass near the map edge
        val edge = minOf(x - Level.X_MIN, Level.X_MAX - x, z - Level.Z_MIN, Level.Z_MAX - z)
        // With edge at or below 0.4 the colour goes all the way back to Pal.grass. From 2 units
        // inside the border, this step leaves the colour as it is.
        out.lerp(Pal.grass, 1f - Noise.smoothstep(0.4f, 2f, edge))
        // Writes into the caller's out and returns it, so a single Color can be reused for every
        // vertex.
        return out
    }

    /**
     * Ground below -0.04 is tinted in two overlapping stages. The bank tint grows as h falls from
     * -0.04 to -0.3, and the wet-bank tint grows from -0.25 to -0.6.
     */
    private fun groundColor(x: Float, z: Float, h: Float, out: Color): Color {
        grassColor(x, z, out)
        if (h < -0.04f) out.lerp(BANK, Noise.smoothstep(-0.04f, -0.3f, h)).lerp(BANK_WET, Noise.smoothstep(-0.25f, -0.6f, h))
        return out
    }

    // ----------------------------------------------------------------- ground
    private fun ground() {
        // A regular grid at 0.5-unit spacing that overhangs the map border by 0.75 on every side.
        val step = 0.5f
        val ext = 0.75f
        val xL = Level.X_MIN - ext
        val z0 = Level.Z_MIN - ext
        // (1.5 + 22) / 0.5 = 47 cells, so 48 vertices per row; rows come to (1.5 + 53) / 0.5 = 109
        // cells.
        val cols = ((2 * ext + 22f) / step).toInt()
        val rows = ((2 * ext + 53f) / step).toInt()

        // rows grouped 6 per job
        val rowsPerJob = 6
        // 109 cell rows in chunks of 6 make 19 jobs, the last holding 1 row. Each job re-emits its
        // first and last vertex rows, so neighbouring chunks meet on identical positions without
        // sharing indices.
        var j0 = 0
        while (j0 < rows) {
            val ja = j0
            val jb = min(rows, j0 + rowsPerJob)
            // Each chunk goes into the band of its middle z.
            addFlat(z0 + (ja + jb) * 0.5f * step) { bld ->
                val part = bld.mpb
                // Clears any transform an earlier job left on the shared part, since these
                // vertices are already in world coordinates.
                part.setVertexTransform(null)
                // Index table covering rows ja..jb inclusive, which is one more vertex row than
                // the chunk has cell rows.
                val idx = Array(jb - ja + 1) { ShortArray(cols + 1) }
                val v = Vector3(); val nrm = Vector3(); val col = Color()
                for (j in ja..jb) for (i in 0..cols) {
                    val z = z0 + j * step
                    var x = xL + i * step
                    // no ground pokes out to the east where the waterfall pours over the cliff
                    if (x > Level.X_MAX && abs(z - lay.fallZ) < 2.3f) x = 11.02f
                    val h = lay.h(x, z)
                    val e = 0.25f
                    // A central-difference normal with e = 0.25. The x and z parts equal -2e times
                    // the slope, and y = 0.5 equals 2e, so after nor() this is the usual (-dh/dx,
                    // 1, -dh/dz) direction.
                    nrm.set(lay.h(x - e, z) - lay.h(x + e, z), 0.5f, lay.h(x, z - e) - lay.h(x, z + e))
                    nrm.nor()
                    // col is reused for every vertex, because groundColor overwrites it each time.
                    idx[j - ja][i] = part.vertex(v.set(x, h, z), nrm, groundColor(x, z, h, col), null)
                }
                for (j in 0 until jb - ja) for (i in 0 until cols) {
                    val a = idx[j][i]; val b = idx[j][i + 1]; val c = idx[j + 1][i]; val d = idx[j + 1][i + 1]
                    // Two triangles per grid cell. The materials disable face culling, so both
                    // windings stay visible.
                    part.triangle(a, c, d); part.triangle(a, d, b)
                }
            }
            j0 = jb
        }
    }

    // ----------------------------------------------------------------- dirt path
    private fun pathRibbon() {
        val step = 0.3f
        // Samples every 0.3 units. The last sample is clamped to path.length, so the ribbon ends
        // exactly at the path end.
        val n = (path.length / step).toInt()
        // 8 columns: grass edge, sand edge, sand, rut, mirrored on the other side
        val offs = floatArrayOf(-1.55f, -1.0f, -0.55f, -0.38f, 0.38f, 0.55f, 1.0f, 1.55f)
        // These buffers are reused for every sample, and prev holds the previous sample's columns.
        val prev = Array(offs.size) { Vector3() }
        val cur = Array(offs.size) { Vector3() }
        val prevC = Array(offs.size) { Color() }
        val curC = Array(offs.size) { Color() }
        val pt = Vector3(); val t = Vector2()

        for (i in 0..n) {
            val s = min(i * step, path.length)
            path.point(s, pt); path.dir(s, t)
            // the outer columns wobble in width along the path
            val w = 1f + MathUtils.sin(s * 0.7f) * 0.10f + MathUtils.sin(s * 1.9f + 1f) * 0.07f
            for (k in offs.indices) {
                val o = if (abs(offs[k]) > 0.9f) offs[k] * w else offs[k]
                // outer edges tuck just below the ground, the rest sits slightly above it
                cur[k].set(pt.x - t.y * o, if (k == 0 || k == offs.size - 1) -0.012f else 0.018f, pt.z + t.x * o)
                val c = curC[k]
                when (k) {
                    // The outer columns take the ground's own grass colour, so the ribbon fades
                    // into the terrain.
                    0, offs.size - 1 -> grassColor(cur[k].x, cur[k].z, c)
                    1, offs.size - 2 -> c.set(Pal.sandEdge)
                    3, 4 -> c.set(RUT)
                    else -> c.set(Pal.sand)
                }
                // Every column except the two outer grass ones is darkened by up to 35% with
                // noise.
                if (k in 1..offs.size - 2) c.lerp(SAND_DARK, Noise.value(cur[k].x * 0.8f, cur[k].z * 0.8f, 4) * 0.35f)
            }
            // No segment is emitted within 2.25 of water, which leaves a gap in the ribbon where
            // it crosses the river.
            if (i > 0 && lay.waterDist(pt.x, pt.z) >= 2.25f) {
                // Deep copies are required: the closure runs later in build(), and by then
                // prev/cur have been overwritten by later samples.
                val pp = prev.map { it.cpy() }.toTypedArray()
                val cc = cur.map { it.cpy() }.toTypedArray()
                val pcol = prevC.map { it.cpy() }.toTypedArray()
                val ccol = curC.map { it.cpy() }.toTypedArray()
                addFlat(pt.z) { bld ->
                    bld.mpb.setVertexTransform(null)
                    // 8 columns make 7 quads per segment.
                    for (k in 0 until offs.size - 1) {
                        val v = arrayOf(VertexInfo(), VertexInfo(), VertexInfo(), VertexInfo())
                        v[0].set(pp[k], Vector3.Y, pcol[k], null)
                        v[1].set(pp[k + 1], Vector3.Y, pcol[k + 1], null)
                        v[2].set(cc[k + 1], Vector3.Y, ccol[k + 1], null)
                        v[3].set(cc[k], Vector3.Y, ccol[k], null)
                        bld.mpb.rect(v[0], v[1], v[2], v[3])
                    }
                }
            }
            // Copied after emitting, so the next sample joins onto this one.
            for (k in offs.indices) { prev[k].set(cur[k]); prevC[k].set(curC[k]) }
        }

        // stones beside the path, alternating randomly between the sides
        val rock = Ckm.data("path_stones") ?: return
        var s = 2.0f
        // Stones start 2 units in and stop 3 units before the path end.
        while (s < path.length - 3f) {
            path.point(s, pt); path.dir(s, t)
            val side = if (rnd.nextBoolean()) 1f else -1f
            val off = side * rnd(1.15f, 1.5f)
            val x = pt.x - t.y * off; val z = pt.z + t.x * off
            // A stone needs 2.35 of water clearance and 1.3 from every pad. The side and offset
            // draws happen either way, so a rejected spot still advances the RNG.
            if (lay.waterDist(x, z) > 2.35f && lay.padPos.all { it.dst(x, 0f, z) >= 1.3f }) {
                val yaw = rnd(0f, 360f); val sc = rnd(0.7f, 1.1f)
                add(z) { it.ckm(rock, x, 0.01f, z, yaw, sc) }
            }
            s += rnd(1.2f, 2.6f)
        }
    }

    // ------------------------------------------------------- river+pond+fall
    private fun water() {
        // river ribbon, sunk below the ground
        val river = lay.river
        val p = Vector3(); val tt = Vector2()
        // River half-width. The foam columns are 0.16 wide at each bank.
        val hw = 1.7f
        // 7 columns: foam at the banks, deep water down the middle
        val offs = floatArrayOf(-hw, -hw + 0.16f, -0.5f, 0f, 0.5f, hw - 0.16f, hw)
        val cols = arrayOf(FOAM, WATER_EDGE, WATER_MID, WATER_DEEP, WATER_MID, WATER_EDGE, FOAM)
        val step = 0.4f
        val n = (river.length / step).toInt()
        val prev = Array(offs.size) { Vector3() }
        val cur = Array(offs.size) { Vector3() }
        for (i in 0..n) {
            val s = min(i * step, river.length)
            river.point(s, p); river.dir(s, tt)
            // Sampling stops where the waterfall strip takes over, which starts at x = 11.55 - 0.5
            // = 11.05 and overlaps the river's end.
            if (p.x > 11.55f) break   // stop at the waterfall
            for (k in offs.indices) cur[k].set(p.x - tt.y * offs[k], Layout.WATER_Y, p.z + tt.x * offs[k])
            // Same deep-copy-then-defer pattern as the path ribbon, with fixed column colours
            // instead of per-vertex ones.
            if (i > 0) {
                val pp = prev.map { it.cpy() }.toTypedArray()
                val cc = cur.map { it.cpy() }.toTypedArray()
                addFlat(p.z) { bld ->
                    bld.mpb.setVertexTransform(null)
                    for (k in 0 until offs.size - 1) {
                        val v = arrayOf(VertexInfo(), VertexInfo(), VertexInfo(), VertexInfo())
                        v[0].set(pp[k], Vector3.Y, cols[k], null)
                        v[1].set(pp[k + 1], Vector3.Y, cols[k + 1], null)
                        v[2].set(cc[k + 1], Vector3.Y, cols[k + 1], null)
                        v[3].set(cc[k], Vector3.Y, cols[k], null)
                        bld.mpb.rect(v[0], v[1], v[2], v[3])
                    }
                }
            }
            for (k in offs.indices) prev[k].set(cur[k])
        }

        // pond disc
        val c = lay.pond; val R = lay.pondR + 0.35f
        addFlat(c.z) { bld ->
            bld.mpb.setVertexTransform(null)
            // 28 angular steps times 5 rings gives 140 vertices. The ring radii are fractions of
            // R, with the centre ring at 0.
            val m = 28
            val ring = floatArrayOf(0f, 0.55f, 0.88f, 0.94f, 1f)
            val rc = arrayOf(WATER_DEEP, WATER_MID, WATER_EDGE, FOAM, FOAM)
            val ids = Array(ring.size) { ShortArray(m) }
            for (k in ring.indices) for (j in 0 until m) {
                val a = j * MathUtils.PI2 / m
                val wob = 1f + MathUtils.sin(a * 3f + 1f) * 0.06f          // keep the pond from reading as a perfect disc
                ids[k][j] = bld.mpb.vertex(Vector3(c.x + MathUtils.cos(a) * R * ring[k] * wob,
                    Layout.WATER_Y + 0.002f, c.z + MathUtils.sin(a) * R * ring[k] * wob), Vector3.Y, rc[k], null)
            }
            for (k in 0 until ring.size - 1) for (j in 0 until m) {
                // The modulo wraps the last step back to vertex 0 and closes the ring.
                val j2 = (j + 1) % m
                bld.mpb.triangle(ids[k][j], ids[k + 1][j2], ids[k + 1][j])
                bld.mpb.triangle(ids[k][j], ids[k][j2], ids[k + 1][j2])
            }
        }

        // waterfall over the east cliff rim: one strip that curves down, widens and fades into the sky
        val fall = lay.fallZ
        addFlat(fall) { bld ->
            bld.mpb.setVertexTransform(null)
            // 17 rows of 9 vertices.
            val seg = 16
            val w = 9
            var last: ShortArray? = null
            for (i in 0..seg) {
                val f = i / seg.toFloat()
                // The 0.55 exponent pushes the strip outward quickly near the top; f = 0.5 gives
                // 0.683 * 3.4 = 2.32, so x is about 13.87. The first row is pulled back 0.5 to
                // overlap the river's end.
                val x = 11.55f + Math.pow(f.toDouble(), 0.55).toFloat() * 3.4f + (if (i == 0) -0.5f else 0f)
                // The first row sits just above the water. After that the drop grows with f
                // squared, reaching WATER_Y - 10.05 at the bottom; f = 0.5 gives WATER_Y - 2.55.
                val y = if (i == 0) Layout.WATER_Y + 0.01f else Layout.WATER_Y - 0.05f - f * f * 10f
                val wd = 1.45f + f * 0.7f     // half width grows as it falls
                val row = ShortArray(w)
                for (j in 0 until w) {
                    // alternating stripes
                    val band = if (j % 2 == 0) WATER_EDGE else WATER_MID
                    val base = if (i <= 1) FOAM else band           // foam at the lip
                    // The two outermost columns are pushed 60% toward foam.
                    val v = Color(base).lerp(FOAM, if (j == 0 || j == w - 1) 0.6f else 0f)
                        .lerp(SKY, Noise.smoothstep(0.5f, 1.0f, f))   // lower part fades into the sky tone
                    // Spreads the 9 columns evenly from -wd to +wd about the fall's z: j = 0 gives
                    // -wd, and j = 8 gives +wd.
                    val z = fall + (-wd + j * 2 * wd / (w - 1))
                    // Every vertex shares the tilted FALL_N normal.
                    row[j] = bld.mpb.vertex(Vector3(x, y, z), FALL_N, v, null)
                }
                // The first row has no previous row, so stitching starts with the second.
                last?.let { pl ->
                    for (j in 0 until w - 1) {
                        bld.mpb.triangle(pl[j], row[j], row[j + 1])
                        bld.mpb.triangle(pl[j], row[j + 1], pl[j + 1])
                    }
                }
                last = row
            }
        }

        // reeds, rocks and lily pads along the river and around the pond
        val reeds = Ckm.data("reeds"); val lily = Ckm.data("lily_pads")
        val wrock = Ckm.data("water_rock")
        var s = 0.5f
        while (s < lay.river.length - 1f) {
            lay.river.point(s, p); lay.river.dir(s, tt)
            // Spots past x = 9.5 or within 3 of the path are skipped with a fixed 1-unit step, and
            // nothing is drawn from the RNG for them.
            if (p.x > 9.5f || lay.path.dist(p.x, p.z) < 3f) { s += 1f; continue }
            val side = if (rnd.nextBoolean()) 1f else -1f
            // 0 or 1 gives reeds (half the time), 2 gives a rock, 3 gives a lily pad. When a model
            // is missing its branch draws nothing further, so every later placement shifts.
            when (rnd.nextInt(4)) {
                0, 1 -> if (reeds != null) { val off = side * 1.4f; val x = p.x - tt.y * off; val z = p.z + tt.x * off
                    val yaw = rnd(0f, 360f); add(z) { it.ckm(reeds, x, Layout.WATER_Y, z, yaw) } }
                2 -> if (wrock != null) { val off = side * rnd(0.3f, 0.9f); val x = p.x - tt.y * off; val z = p.z + tt.x * off
                    val yaw = rnd(0f, 360f); val sc = rnd(0.6f, 1.0f); add(z) { it.ckm(wrock, x, Layout.WATER_Y, z, yaw, sc) } }
                else -> if (lily != null) { val off = side * rnd(0f, 0.7f); val x = p.x - tt.y * off; val z = p.z + tt.x * off
                    val yaw = rnd(0f, 360f); add(z) { it.ckm(lily, x, Layout.WATER_Y + 0.01f, z, yaw) } }
            }
            s += rnd(1.3f, 2.4f)
        }
        // Nine placements about 40 degrees apart with up to 20 degrees of jitter. Every third one
        // (k = 0, 3, 6) puts reeds on the rim at pondR + 0.05; the rest put lily pads 0.4 to 1.5
        // from the centre.
        for (k in 0 until 9) {
            val ang = k * 40f + rnd(0f, 20f)
            val high = k % 3 != 0
            val r = if (high) rnd(0.4f, 1.5f) else lay.pondR + 0.05f
            // sin goes to x and cos to z, so 0 degrees points along +z.
            val x = c.x + MathUtils.sinDeg(ang) * r; val z = c.z + MathUtils.cosDeg(ang) * r
            val yaw = rnd(0f, 360f)
            (if (high) lily else reeds)?.let { m -> add(z) { it.ckm(m, x, Layout.WATER_Y + 0.01f, z, yaw) } }
        }
        // bridge
        val br = Ckm.data("bridge") ?: return
        val bp = lay.bridgePos
        add(bp.z) { it.ckm(br, bp.x, 0f, bp.z, lay.bridgeYaw) }
    }

    // ----------------------------------------------------- cliffs & mountains
    private fun cliffs() {
        // Returning also skips the corner pieces and end walls.
        if (cliffCk.isEmpty()) return
        val step = 2.2f
        val out = 0.1f                         // walls stand slightly outside the map edge
        val corner = Ckm.data("cliff_corner")
        // With corner pieces present, the side walls start and stop short so the corners take the
        // ends.
        val sStart = if (corner != null) -32.9f else -35.1f
        val sEnd = if (corner != null) 17.91f else 21.2f
        // west and east walls; the east wall opens where the waterfall pours over
        var s = sStart
        while (s < sEnd) {
            val d1 = pick(cliffCk); val d2 = pick(cliffCk)
            val s1 = rnd(1.0f, 1.04f); val s2 = rnd(1.0f, 1.04f)
            // The copy into a val is needed: a closure capturing the var s would see its final
            // value when build() runs, and every wall would land at the end.
            val sCap = s
            // Uses the same 2.3 half-width as the ground clamp east of the waterfall.
            val plateau = abs(sCap - lay.fallZ) < 2.3f     // at the waterfall
            add(sCap) {
                it.ckm(d1, Level.X_MIN - out, CLIFF_Y, sCap, -90f, s1)
                if (!plateau) it.ckm(d2, Level.X_MAX + out, CLIFF_Y, sCap, 90f, s2)
            }
            if (plateau) {
                // lowered block under the waterfall
                val m = pick(cliffCk)
                // The lowered block under the waterfall goes in the same band as the missing east
                // wall piece.
                add(sCap) { it.ckm(m, 10.85f, -0.9f, sCap, 90f, 1.03f) }
            }
            s += step
        }
        // boulders flanking the waterfall
        rocks.takeIf { it.isNotEmpty() }?.let { r ->
            for (side in floatArrayOf(-1f, 1f)) {
                val m = pick(r)
                val yaw = rnd(0f, 360f)
                val sc = 1.25f
                add(lay.fallZ) { it.ckm(m, 11.15f, -0.35f, lay.fallZ + side * 2f, yaw, sc) }
            }
        }
        // corner pieces
        if (corner != null) {
            // One corner per map corner, yawed in 90-degree steps.
            for ((x, z, yaw) in listOf(Triple(Level.X_MAX, Level.Z_MAX, 0f),
                Triple(Level.X_MIN, Level.Z_MAX, -90f), Triple(Level.X_MIN, Level.Z_MIN, 180f),
                Triple(Level.X_MAX, Level.Z_MIN, 90f))) add(z) { it.ckm(corner, x, CLIFF_Y, z, yaw) }
        }
        // walls across both ends
        s = -9.9f
        // The end walls run along x, and xCap is captured for the same reason as sCap. Each pair
        // shares one scale draw.
        while (s < (if (corner != null) 9.91f else 12.1f)) {
            val d1 = pick(cliffCk); val d2 = pick(cliffCk)
            val s1 = rnd(1.0f, 1.04f)
            val xCap = s
            add(Level.Z_MAX) { it.ckm(d1, xCap, CLIFF_Y, Level.Z_MAX + out, 0f, s1) }
            add(Level.Z_MIN) { it.ckm(d2, xCap, CLIFF_Y, Level.Z_MIN - out, 180f, s1) }
            s += step
        }
    }

    /** Backdrop peaks beyond the z = -34 end. */
    private fun mountains() {
        if (mountCk.isEmpty()) return
        // Peaks from x = -16 to before 17 at random 5 to 7 unit gaps, each 4 to 7 units beyond
        // Z_MIN and sunk 1.2 units.
        var x = -16f
        while (x < 17f) {
            val xx = x
            val zz = Level.Z_MIN - rnd(4f, 7f)
            val d = pick(mountCk)
            val yaw = rnd(-25f, 25f)
            val sc = rnd(0.8f, 1.25f)
            add(zz) { it.ckm(d, xx, -1.2f, zz, yaw, sc) }
            x += rnd(5f, 7f)
        }
    }

    // -------------------------------------------------------- clouds
    // Cloud puffs below ground level down both sides and beyond the far end, in two layers.
    private fun cloudRing() {
        if (clouds.isEmpty()) return
        // Each puff makes two draws of its own (a model pick, then a yaw). These come after the
        // argument draws, because Kotlin evaluates call arguments left to right before the body.
        fun puff(x: Float, y: Float, z: Float, sc: Float) {
            val d = pick(clouds)
            val yaw = rnd(0f, 360f)
            addCloud(z) { it.ckm(d, x, y, z, yaw, sc) }
        }
        var s = -32f
        // Each step places one puff west and one east, and on half the steps a larger, deeper puff
        // anywhere across the width.
        while (s < 27f) {
            puff(Level.X_MIN - rnd(4.5f, 8f), rnd(-7f, -4.5f), s, rnd(1.1f, 1.7f))
            puff(rnd(4.5f, 8f) + Level.X_MAX, rnd(-7f, -4.5f), rnd(0f, 2f) + s, rnd(1.1f, 1.7f))
            if (rnd.nextFloat() < 0.5f) puff(rnd(-21f, 21f), rnd(-12f, -9f), s, rnd(1.6f, 2.4f))
            s += rnd(4f, 5.5f)
        }
        var x = -17f
        // Beyond the Z_MAX end: a near layer, plus a deeper, larger layer offset up to 1 unit in
        // x.
        while (x < 17f) {
            puff(x, rnd(-7f, -4.5f), rnd(5f, 8f) + Level.Z_MAX, rnd(1.2f, 1.8f))
            puff(rnd(-1f, 1f) + x, rnd(-12f, -9f), rnd(10f, 14f) + Level.Z_MAX, rnd(1.8f, 2.6f))
            x += rnd(4f, 5.5f)
        }
    }

    // ---------------------------------------------------------------- landmarks
    private fun landmarks() {
        // gate
        val gp = lay.gatePos
        Ckm.data("gate")?.let { g -> add(gp.z) { it.ckm(g, gp.x, 0, gp.z, lay.gateYaw) } }

        // Clearance radii that free() checks against the gate and base.
        avoid.add(gp to 3.4f); avoid.add(lay.basePos to 3.6f)
        lay.padPos.forEach { avoid.add(it to 1.9f) }
        lay.houseSpots.forEach { avoid.add(it to 1.9f) }

        // village props; the windmill's sails are a separately-rotated instance
        lay.village.forEach { (n, pos, yaw) ->
            val data = Ckm.data(n) ?: return@forEach
            add(pos.z) { it.ckm(data, pos.x, 0, pos.z, yaw) }
            // The windmill and field entries reserve 2.6; other props reserve 1.3.
            avoid.add(pos to if (n == "windmill" || n.startsWith("field")) 2.6f else 1.3f)
            if (n == "windmill") {
                // windmillPos lives in the companion, so every Terrain instance shares it, and it
                // holds the last windmill placed.
                windmillPos.set(pos)
                Ckm.model("windmill_sails")?.let { m ->
                    sailsModel = m; sails = ModelInstance(m)
                    // The hub is the windmill position plus HUB turned by the windmill yaw about
                    // Y. At yaw 90, (0, 3.6, 1.1) becomes (1.1, 3.6, 0).
                    sailsHub.set(pos).add(Vector3(HUB).rotate(Vector3.Y, yaw)); sailsYaw = yaw
                }
            }
        }
        // base set dressing (local offsets rotated into the base's heading)
        val xf = Matrix4().setToTranslation(lay.basePos).rotate(Vector3.Y, lay.baseYaw)
        listOf("torch" to Pair(-1.9f, 1.9f), "torch" to Pair(1.9f, 1.9f), "barrel" to Pair(-2.3f, 0.2f),
            "barrel" to Pair(-2.5f, -0.5f), "crate" to Pair(2.4f, 0.1f), "crate" to Pair(2.3f, -0.7f),
            "barrel" to Pair(2.8f, -0.3f)).forEach { (n, off) ->
            val data = Ckm.data(n) ?: return@forEach
            val wp = Vector3(off.first, 0f, off.second).mul(xf)
            // Props landing within 1.5 of the path or 1.3 of a pad are dropped, and dropped props
            // draw no yaw.
            if (path.dist(wp.x, wp.z) < 1.5f) return@forEach
            if (lay.padPos.any { it.dst(wp) < 1.3f }) return@forEach
            val yaw = lay.baseYaw + rnd(-20f, 20f)
            add(wp.z) { it.ckm(data, wp.x, 0, wp.z, yaw) }
        }
        // signpost beside the path before the bridge
        Ckm.data("signpost")?.let { m ->
            val pp = Vector3(); val t = Vector2()
            // The post goes 3.2 units before the bridge point on the path. The offset (+t.y, -t.x)
            // puts it on the side opposite the -t.y side used elsewhere, and it sits at the ground
            // height.
            path.point(lay.bridgeS - 3.2f, pp); path.dir(lay.bridgeS - 3.2f, t)
            val x = pp.x + t.y * 1.8f; val z = pp.z - t.x * 1.8f
            add(z) { it.ckm(m, x, lay.h(x, z), z, Layout.yaw(t.x, t.y) + 160f) }
        }
        // torches along the last part of the path, alternating sides
        Ckm.data("torch")?.let { m ->
            val pt = Vector3(); val t = Vector2(); var s = path.length - 6f; var side = 1f
            // Walks backward from 6 units short of the end to 55% of the path length, every 6.5
            // units, switching sides each step.
            while (s > path.length * 0.55f) {
                path.point(s, pt); path.dir(s, t)
                val x = pt.x - t.y * side * 1.75f; val z = pt.z + t.x * side * 1.75f
                if (lay.padPos.all { it.dst(x, 0f, z) >= 1.5f } && lay.houseSpots.all { it.dst(x, 0f, z) >= 1.2f }
                    && path.dist(x, z) > 1.4f) {
                    // yaw is drawn when the band is built
                    add(z) { it.ckm(m, x, 0, z, rnd(0f, 360f)) }
                }
                s -= 6.5f; side = -side
            }
        }
    }

    // -------------------------------------------------------------- vegetation
    private fun free(x: Float, z: Float, pathClear: Float, rad: Float): Boolean {
        // A hard box first. After that come path clearance, then a fixed 2.25 water clearance.
        if (x < -10.5f || x > 10.5f || z < -33.5f || z > 18.5f) return false
        if (path.dist(x, z) < pathClear) return false
        if (lay.waterDist(x, z) < 2.25f) return false
        // Each avoid circle uses the larger of its own radius and rad. For example, a 0.7 bush
        // next to a pad (1.9) must be at least 1.9 away; distances are compared squared.
        for ((a, rr) in avoid) { val k = max(rr, rad); if ((a.x - x) * (a.x - x) + (a.z - z) * (a.z - z) < k * k) return false }
        return true
    }

    /** Places one random model from [l] and reserves its radius in [avoid]. */
    private fun place(l: List<Ckm.Data>, x: Float, z: Float, sc: Float, rad: Float) {
        if (l.isEmpty()) return
        // Sunk 0.03 into the ground at its height there.
        val d = pick(l); val yaw = rnd(0f, 360f); val y = lay.h(x, z) - 0.03f
        add(z) { it.ckm(d, x, y, z, yaw, sc) }
        // Reserved straight away, so later candidates in the same pass avoid it.
        avoid.add(Vector3(x, 0f, z) to rad)
    }

    private fun vegetation() {
        // forest ring just inside the map edge
        var t = 0f
        // 150 is the full perimeter length, 2 * (22 + 53). Each step tries one tree 0.9 to 3.2
        // inside the edge, accepted 80% of the time, and pine 70% of the time.
        while (t < 150f) {
            val side = rnd(0.9f, 3.2f)
            val (x, z) = perimeter(t, side)
            if (free(x, z, 2.4f, 1.1f) && rnd.nextFloat() < 0.8f) place(if (rnd.nextFloat() < 0.7f) pines else rounds, x, z, rnd(0.9f, 1.3f), 1.2f)
            t += rnd(0.9f, 1.6f)
        }
        // interior groves, one tree kind per grove
        for (g in 0 until 30) {
            val cx = rnd(Level.X_MIN, Level.X_MAX); val cz = rnd(Level.Z_MIN, Level.Z_MAX)
            val type = rnd.nextFloat() < 0.6f
            repeat(3 + rnd.nextInt(6)) {
                val x = cx + rnd(-2.3f, 2.3f); val z = cz + rnd(-2.3f, 2.3f)
                if (free(x, z, 2.4f, 1.3f)) place(if (type) pines else rounds, x, z, rnd(0.85f, 1.25f), 1.3f)
            }
        }
        // scattered rocks
        for (k in 0 until 40) {
            val x = rnd(Level.X_MIN, Level.X_MAX); val z = rnd(Level.Z_MIN, Level.Z_MAX)
            if (free(x, z, 2.2f, 1.0f)) place(rocks, x, z, rnd(0.5f, 1.1f), 1.0f)
        }
        // bushes
        for (k in 0 until 150) {
            val x = rnd(Level.X_MIN, Level.X_MAX); val z = rnd(Level.Z_MIN, Level.Z_MAX)
            if (free(x, z, 1.7f, 0.7f)) place(bushes, x, z, rnd(0.8f, 1.2f), 0.7f)
        }
        // flowers, grass tufts and stumps (not added to avoid)
        listOf(Triple("flowers", 160, 1.5f), Triple("grass_tuft", 300, 1.35f), Triple("stump", 12, 2.0f)).forEach { (n, cnt, clear) ->
            val d = Ckm.data(n) ?: return@forEach
            var k = 0
            while (k < cnt) {
                val x = rnd(Level.X_MIN, Level.X_MAX); val z = rnd(Level.Z_MIN, Level.Z_MAX)
                if (free(x, z, clear, 0.4f)) { val yaw = rnd(0f, 360f); val sc = rnd(0.8f, 1.2f); val y = lay.h(x, z) - 0.02f
                    add(z) { it.ckm(d, x, y, z, yaw, sc) } }
                k++
            }
        }
    }

    /**
     * Walks a rectangle 22 by 53, inset from each side. t < 22 runs along the Z_MIN edge, then up
     * the X_MAX edge, then back along Z_MAX, then down the X_MIN edge. For example, t = 30 gives
     * (X_MAX - inset, Z_MIN + 8).
     */
    private fun perimeter(t: Float, inset: Float): Pair<Float, Float> {
        val w = 22f; val h = 53f
        return when {
            t < w -> Level.X_MIN + t to Level.Z_MIN + inset
            t < w + h -> Level.X_MAX - inset to Level.Z_MIN + (t - w)
            t < 2 * w + h -> Level.X_MAX - (t - w - h) to Level.Z_MAX - inset
            else -> Level.X_MIN + inset to Level.Z_MAX - (t - 2 * w - h)
        }
    }

    // -------------------------------------------------------------------- build
    private fun build() {
        // Runs after every pass has queued its jobs; the torch yaws are drawn here.
        buildSet(jobs, bands)
        buildSet(flatJobs, flatBands)
        buildSet(cloudJobs, cloudBands, glow = 0.45f)
    }

    /** Bakes each band's jobs into one model; a positive [glow] adds an emissive tint. */
    private fun buildSet(jobs: Array<ArrayList<(VB) -> Unit>>, bands: ArrayList<Band>, glow: Float = 0f) {
        // Band indices line up with the job arrays, but empty bands are skipped, so the output
        // lists are shorter than count.
        for (i in 0 until count) {
            if (jobs[i].isEmpty()) continue
            val mb = ModelBuilder()
            mb.begin()
            // White diffuse, with face culling off so both sides of every triangle are drawn.
            val mat = Material(ColorAttribute.createDiffuse(Color.WHITE), IntAttribute.createCullFace(GL20.GL_NONE))
            // glow = 0.45 gives an emissive of (0.45, 0.45, 0.49).
            if (glow > 0f) mat.set(ColorAttribute.createEmissive(glow, glow, 0.04f + glow, 1f))
            var part: MeshPartBuilder? = null
            var pi = 0
            for (job in jobs[i]) {
                // start a new part before the short vertex indices run out
                if (part == null || (part as MeshBuilder).numVertices > 32800) part = mb.part("b$pi", GL20.GL_TRIANGLES, Models.ATTR, mat)
                job(VB(part!!))
                pi++
            }
            val m = mb.end()
            // zc is the band centre; band 0 gives -46 + 4.5 = -41.5.
            bands.add(Band(m, ModelInstance(m), zStart + (i + 0.5f) * BAND))
        }
    }

    /**
     * Releases every band model and the sails model. The sails instance field is left as is.
     */
    fun dispose() {
        for (b in bands + flatBands + cloudBands) b.model.dispose()
        sailsModel?.dispose(); sailsModel = null
    }

    companion object {
        /** Y at which cliff pieces are placed. */
        const val CLIFF_Y = -0.03f
        private val G_LIGHT = Pal.c(0x74C95C)
        private val G_DARK = Pal.c(0x4CA843)
        private val G_YELLOW = Pal.c(0x9CCB55)
        private val BANK = Pal.c(0xB8A06A)
        private val BANK_WET = Pal.c(0x7A6A4A)
        private val RUT = Pal.c(0xCFAE78)
        private val SAND_DARK = Pal.c(0xC4A26C)
        private val WATER_DEEP = Pal.c(0x2A86C8)
        private val WATER_MID = Pal.c(0x3FA6DC)
        private val WATER_EDGE = Pal.c(0x7FD4EE)
        private val FOAM = Pal.c(0xE8F8FF)
        /** Sky tone the lower part of the waterfall fades into. */
        val SKY = Color(0.82f, 0.89f, 0.96f, 1f)
        val HUB = Vector3(0f, 3.6f, 1.1f)                       // sails hub relative to the windmill origin, before yaw
        /**
         * Normalised once here and shared by every waterfall vertex.
         */
        private val FALL_N = Vector3(0.45f, 1f, 0f).nor()
        /** The windmill position: set in [landmarks]. */
        val windmillPos = Vector3()
    }
}
