/*
 * Builds and serves a set of UI icons that are drawn procedurally instead of loaded from image
 * files. defs() maps each icon name to a lambda that draws on a Painter in unit coordinates.
 * build() runs every lambda, in map order, into its own cell of one 1024px Pixmap, uploads that as
 * a single Texture and records a TextureRegion per name, which get() then looks up. The atlas
 * texture and the name map are shared state that dispose() releases together, and get() finds
 * nothing until build() has run.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.TextureRegion
import kotlin.math.cos
import kotlin.math.sin

/**
 * UI icon set. Every icon is drawn mathematically into a 128px cell of one
 * atlas, which is then mip-mapped and sampled with trilinear filtering.
 */
object Icons {

    /**
     * Side of one square cell in pixels. The 1024px sheet divided by this gives the 8 columns and
     * 8 rows that build() lays out, so at most 64 icons fit.
     */
    private const val CELL = 128
    /**
     * The single atlas texture that every region in map points into; null before build() and after
     * dispose().
     */
    private var tex: Texture? = null
    /**
     * Icon name to its region in tex, filled by build() and emptied by dispose().
     */
    private val map = HashMap<String, TextureRegion>()

    /**
     * Outline colour, and the only palette entry visible outside this object.
     */
    val OUT = Pal.c(0x1E1A2E)
    private val GOLD = Pal.c(0xFFC933)
    private val GOLD_D = Pal.c(0xD08A10)
    private val GOLD_L = Pal.c(0xFFE68A)
    private val GEM = Pal.c(0x3FD0FF)
    private val GEM_D = Pal.c(0x1E7FD8)
    private val GEM_L = Pal.c(0xB8F2FF)
    private val WOOD = Pal.c(0x9A5B2E)
    private val WOOD_D = Pal.c(0x6B3A1C)
    private val RED = Pal.c(0xFF5454)
    private val GREEN = Pal.c(0x5CD65C)
    private val GRAY = Pal.c(0xB8C0CC)
    private val GRAY_D = Pal.c(0x6C7686)
    private val W = Color.WHITE

    /**
     * Returns null for a name defs() does not define, and for every name before build() or after
     * dispose().
     */
    fun get(name: String): TextureRegion? = map[name]

    /** Rebuilds the icon atlas. */
    fun build() {
        // Releasing the previous texture and clearing the map first means a second build() does
        // not keep the old texture alive or leave regions pointing into it.
        dispose()
        val defs = defs()
        // Must stay in step with the sheet width below: 8 columns of CELL pixels make 1024.
        val cols = 8
        val pm = Pixmap(1024, 1024, Pixmap.Format.RGBA8888)
        // With blending off, each blit writes its pixels, alpha included, straight into the sheet
        // instead of compositing them over what is already there.
        pm.setBlending(Pixmap.Blending.None)
        val p = Painter(CELL)
        var i = 0
        // One Painter is reused for every icon and cleared before each lambda, so nothing from the
        // previous icon carries over. The running index i picks the cell: column i % 8, row i / 8.
        for (fn in defs.values) {
            p.clear()
            fn(p)
            // Example: the 14th entry, gift, has i = 13, giving column 5 and row 1, so it is
            // blitted at pixel (640, 128).
            p.blit(pm, (i % cols) * CELL, (i / cols) * CELL)
            i++
        }
        // The true argument requests mipmaps, which the MipMapLinearLinear minification filter
        // below needs.
        val t = Texture(pm, true)
        // Mipmap filters apply only when minifying, so magnification uses plain Linear.
        t.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear)
        // The pixels now live in the texture, so the CPU-side sheet is released.
        pm.dispose()

        var i2 = 0
        // Regions are assigned by walking the keys of the same LinkedHashMap in insertion order,
        // which matches the order the values were drawn in above. As a result, i2 lands on the
        // same cell for each name that i did.
        for (name in defs.keys) {
            val cx = (i2 % cols) * CELL
            val cy = (i2 / cols) * CELL
            // Each region is inset one pixel on every side, giving 126 by 126 pixels, which keeps
            // linear sampling at the region's edge off the neighbouring cell. For gift this is
            // (641, 129, 126, 126).
            map[name] = TextureRegion(t, cx + 1, cy + 1, CELL - 2, CELL - 2)
            i2++
        }
        // Stored only after all regions exist, so the next dispose() or rebuild frees it.
        tex = t
    }

    /**
     * Frees the texture and empties the map in one step, so get() cannot hand out a region of a
     * freed texture. With nothing built, it only clears an empty map.
     */
    fun dispose() {
        tex?.dispose(); tex = null; map.clear()
    }

    /**
     * Builds the icon table in a fixed insertion order, which build() relies on for cell
     * placement. Coordinates are fractions of the cell, so no lambda depends on CELL. Within a
     * lambda the calls run in order, and the OUT-coloured shapes come first, before the colours
     * that overlap them.
     */
    private fun defs(): LinkedHashMap<String, (Painter) -> Unit> {
        val d = LinkedHashMap<String, (Painter) -> Unit>()

        // ---- base shapes ----
        d["circle"] = { it.circle(W, 0.5f, 0.5f, 0.49f) }
        d["glow"] = { it.glow(W, 0.5f, 0.5f, 0.5f) }
        d["star_w"] = {
            it.fill(W, it.starPts(0.5f, 0.48f, 0.47f, 0.5f))
        }

        // ---- star ----
        d["star"] = {
            val s = it.starPts(0.5f, 0.47f, 0.46f, 0.5f)
            it.fill(OUT, it.grow(s, 0.5f, 0.47f, 1.12f))
            it.fill(GOLD_D, s)
            it.fill(GOLD, it.grow(it.starPts(0.5f, 0.5f, 0.42f, 0.5f), 0.5f, 0.5f, 0.95f))
            it.fill(GOLD_L, it.starPts(0.43f, 0.6f, 0.13f, 0.5f))
        }
        // Uses the same star geometry and grow factors as star, but in two gray tones and without
        // the small highlight star.
        d["star_e"] = {  // empty star
            val s = it.starPts(0.5f, 0.47f, 0.46f, 0.5f)
            it.fill(OUT, it.grow(s, 0.5f, 0.47f, 1.12f))
            it.fill(Pal.c(0x49506A), s)
            it.fill(Pal.c(0x5D6684), it.grow(it.starPts(0.5f, 0.5f, 0.42f, 0.5f), 0.5f, 0.5f, 0.95f))
        }

        // ---- gem ----
        d["gem"] = {
            val pts = floatArrayOf(0.5f, 0.06f, 0.94f, 0.58f, 0.76f, 0.84f, 0.24f, 0.84f, 0.06f, 0.58f)
            it.fill(OUT, it.grow(pts, 0.5f, 0.52f, 1.13f))
            it.fill(GEM_D, pts)
            it.poly(GEM, 0.5f, 0.1f, 0.88f, 0.58f, 0.66f, 0.58f)
            it.poly(GEM, 0.5f, 0.1f, 0.12f, 0.58f, 0.34f, 0.58f)
            it.poly(GEM_L, 0.24f, 0.8f, 0.34f, 0.58f, 0.5f, 0.58f, 0.42f, 0.8f)
            it.poly(GEM, 0.42f, 0.8f, 0.5f, 0.58f, 0.66f, 0.58f, 0.58f, 0.8f)
            it.poly(GEM_L, 0.34f, 0.58f, 0.5f, 0.1f, 0.66f, 0.58f)
            it.poly(Color(1f, 1f, 1f, 0.8f), 0.30f, 0.74f, 0.36f, 0.62f, 0.44f, 0.62f, 0.40f, 0.74f)
        }

        // ---- coin ----
        d["coin"] = {
            it.circle(OUT, 0.5f, 0.48f, 0.46f)
            it.circle(GOLD_D, 0.5f, 0.46f, 0.41f)
            it.circle(GOLD, 0.5f, 0.5f, 0.40f)
            it.ring(GOLD_D, 0.5f, 0.5f, 0.27f, 0.32f)
            it.fill(GOLD_L, it.starPts(0.5f, 0.5f, 0.18f, 0.45f))
            it.ellipse(Color(1f, 1f, 1f, 0.45f), 0.37f, 0.66f, 0.10f, 0.06f)
        }

        // ---- lock ----
        d["lock"] = {
            it.ring(OUT, 0.5f, 0.60f, 0.13f, 0.30f)
            it.ring(GRAY, 0.5f, 0.60f, 0.17f, 0.25f)
            it.rrect(OUT, 0.16f, 0.08f, 0.68f, 0.52f, 0.10f)
            it.rrect(Pal.c(0xFFC933), 0.21f, 0.13f, 0.58f, 0.42f, 0.07f)
            it.rrect(GOLD_D, 0.21f, 0.13f, 0.58f, 0.12f, 0.06f)
            it.circle(OUT, 0.5f, 0.38f, 0.07f)
            it.poly(OUT, 0.46f, 0.36f, 0.54f, 0.36f, 0.56f, 0.20f, 0.44f, 0.20f)
        }

        // ---- gear ----
        d["gear"] = {
            // 16-sided cog: alternate outer/inner radius
            val pts = ArrayList<Float>()
            for (i in 0 until 16) {
                // Each of the 16 segments starts 9 degrees before i * 22.5 and gets three points 9
                // degrees apart, spanning 18 degrees at one radius. Even segments use the outer
                // radius 0.46 and odd ones the inner radius 0.34. So i = 0 covers -9, 0 and 9
                // degrees outward, and i = 1 covers 13.5, 22.5 and 31.5 degrees inward. The 4.5
                // degree steps between segments form slanted flanks, and the list ends with 48
                // points.
                val ang1 = (i * 22.5) - 9
                val r = if (i % 2 == 0) 0.46f else 0.34f
                for (k in 0 until 3) {
                    val a = Math.toRadians(ang1 + k * 9.0)
                    pts.add(cos(a).toFloat() * r + 0.5f)
                    pts.add(sin(a).toFloat() * r + 0.5f)
                }
            }
            it.fill(W, pts.toFloatArray(), it.circlePts(0.5f, 0.5f, 0.15f))
        }

        // ---- flag ----
        d["flag"] = {
            it.line(W, 0.24f, 0.08f, 0.24f, 0.92f, 0.09f)
            it.poly(W, 0.28f, 0.9f, 0.86f, 0.74f, 0.28f, 0.5f)
        }

        // ---- up arrow ----
        d["up"] = {
            it.poly(W, 0.5f, 0.94f, 0.9f, 0.5f, 0.66f, 0.5f, 0.66f, 0.08f,
                0.34f, 0.08f, 0.34f, 0.5f, 0.1f, 0.5f)
        }

        // ---- shop bag ----
        d["shop"] = {
            it.rrect(W, 0.08f, 0.10f, 0.84f, 0.50f, 0.08f)
            it.rrect(W, 0.04f, 0.56f, 0.92f, 0.20f, 0.06f)
            it.arc(W, 0.5f, 0.76f, 0.12f, 0.19f, 0f, 180f)
        }

        // ---- chest ----
        d["chest"] = {
            it.rrect(OUT, 0.06f, 0.08f, 0.88f, 0.76f, 0.14f)
            it.rrect(WOOD_D, 0.10f, 0.12f, 0.80f, 0.46f, 0.06f)
            it.rrect(WOOD, 0.10f, 0.20f, 0.80f, 0.36f, 0.06f)
            it.rrect(WOOD_D, 0.10f, 0.58f, 0.80f, 0.22f, 0.10f)
            it.rrect(WOOD, 0.10f, 0.62f, 0.80f, 0.16f, 0.08f)
            it.rrect(GOLD, 0.18f, 0.12f, 0.10f, 0.68f, 0.03f)
            it.rrect(GOLD, 0.72f, 0.12f, 0.10f, 0.68f, 0.03f)
            it.rrect(OUT, 0.39f, 0.40f, 0.22f, 0.26f, 0.05f)
            it.rrect(GOLD, 0.42f, 0.43f, 0.16f, 0.20f, 0.04f)
            it.circle(OUT, 0.5f, 0.53f, 0.035f)
        }

        // ---- gift ----
        d["gift"] = {
            it.rrect(OUT, 0.10f, 0.06f, 0.80f, 0.62f, 0.10f)
            it.rrect(RED, 0.14f, 0.10f, 0.72f, 0.46f, 0.06f)
            it.rrect(Pal.c(0xFF7A7A), 0.12f, 0.50f, 0.76f, 0.15f, 0.05f)
            it.rrect(GOLD, 0.44f, 0.10f, 0.12f, 0.55f, 0.02f)
            it.ellipse(OUT, 0.36f, 0.76f, 0.16f, 0.12f)
            it.ellipse(OUT, 0.64f, 0.76f, 0.16f, 0.12f)
            it.ellipse(GOLD, 0.36f, 0.76f, 0.11f, 0.07f)
            it.ellipse(GOLD, 0.64f, 0.76f, 0.11f, 0.07f)
            it.circle(GOLD_D, 0.5f, 0.7f, 0.07f)
        }

        // ---- transport buttons ----
        d["play"] = {
            it.poly(W, 0.28f, 0.12f, 0.88f, 0.50f, 0.28f, 0.88f)
        }
        d["pause"] = {
            it.rrect(W, 0.20f, 0.12f, 0.20f, 0.76f, 0.05f)
            it.rrect(W, 0.60f, 0.12f, 0.20f, 0.76f, 0.05f)
        }
        d["video"] = {
            it.rrect(W, 0.06f, 0.20f, 0.62f, 0.60f, 0.12f)
            it.poly(W, 0.62f, 0.5f, 0.94f, 0.76f, 0.94f, 0.24f)
            it.poly(Pal.c(0x7B4DDB), 0.26f, 0.36f, 0.5f, 0.5f, 0.26f, 0.64f)
        }

        // ---- actions ----
        d["check"] = {
            it.line(W, 0.16f, 0.52f, 0.40f, 0.26f, 0.15f)
            it.line(W, 0.40f, 0.26f, 0.86f, 0.78f, 0.15f)
        }
        d["close"] = {
            it.line(W, 0.20f, 0.20f, 0.8f, 0.8f, 0.16f)
            it.line(W, 0.2f, 0.8f, 0.8f, 0.2f, 0.16f)
        }
        d["music"] = {
            it.ellipse(W, 0.30f, 0.24f, 0.15f, 0.12f)
            it.ellipse(W, 0.72f, 0.32f, 0.15f, 0.12f)
            it.poly(W, 0.39f, 0.26f, 0.45f, 0.26f, 0.45f, 0.72f, 0.39f, 0.72f)
            it.poly(W, 0.81f, 0.34f, 0.87f, 0.34f, 0.87f, 0.90f, 0.81f, 0.90f)
            it.poly(W, 0.39f, 0.72f, 0.87f, 0.90f, 0.87f, 0.76f, 0.39f, 0.58f)
        }
        // ---- speaker ----
        d["sound"] = {
            it.poly(W, 0.08f, 0.36f, 0.26f, 0.36f, 0.50f, 0.14f, 0.50f, 0.86f, 0.26f, 0.64f, 0.08f, 0.64f)
            it.arc(W, 0.52f, 0.50f, 0.18f, 0.25f, -55f, 55f)
            it.arc(W, 0.52f, 0.50f, 0.32f, 0.39f, -55f, 55f)
        }
        // ---- phone vibration ----
        d["vibrate"] = {
            it.rrect(W, 0.32f, 0.10f, 0.36f, 0.80f, 0.07f)
            it.rrect(Pal.c(0x2B3A60), 0.37f, 0.20f, 0.26f, 0.58f, 0.03f)
            it.line(W, 0.20f, 0.30f, 0.20f, 0.70f, 0.06f)
            it.line(W, 0.80f, 0.30f, 0.80f, 0.70f, 0.06f)
            it.line(W, 0.08f, 0.38f, 0.08f, 0.62f, 0.05f)
            it.line(W, 0.92f, 0.38f, 0.92f, 0.62f, 0.05f)
        }
        d["globe"] = {
            it.ring(W, 0.5f, 0.5f, 0.35f, 0.43f)
            it.fill(W, it.circlePts(0.5f, 0.5f, 0.43f, 72, 0.2f), it.circlePts(0.5f, 0.5f, 0.35f, 72, 0.13f))
            it.rrect(W, 0.08f, 0.46f, 0.84f, 0.08f, 0.02f)
            it.rrect(W, 0.14f, 0.66f, 0.72f, 0.06f, 0.02f)
            it.rrect(W, 0.14f, 0.28f, 0.72f, 0.06f, 0.02f)
        }
        // The fill receives the shield outline plus, as its second list, a copy grown by 0.72
        // about (0.5, 0.52). The two strokes that follow meet at (0.47, 0.38).
        d["shield"] = {
            val s = floatArrayOf(0.5f, 0.06f, 0.84f, 0.3f, 0.86f, 0.8f, 0.5f, 0.92f, 0.14f, 0.8f, 0.16f, 0.3f)
            it.fill(W, s, it.grow(s, 0.5f, 0.52f, 0.72f))
            it.line(W, 0.36f, 0.50f, 0.47f, 0.38f, 0.07f)
            it.line(W, 0.47f, 0.38f, 0.66f, 0.62f, 0.07f)
        }
        // The blade runs diagonally from its corners at (0.8, 0.9) and (0.9, 0.8) down to (0.32,
        // 0.42) and (0.42, 0.32). Guard and grip are strokes across and along that diagonal, each
        // drawn twice: wider in OUT, then narrower in colour.
        d["sword"] = {
            // blade
            val bl = floatArrayOf(0.8f, 0.9f, 0.9f, 0.8f, 0.42f, 0.32f, 0.32f, 0.42f)
            it.fill(OUT, it.grow(bl, 0.6f, 0.6f, 1.12f))
            it.fill(GRAY, bl)
            it.poly(W, 0.8f, 0.9f, 0.9f, 0.8f, 0.62f, 0.56f)
            // guard
            it.line(OUT, 0.18f, 0.44f, 0.44f, 0.18f, 0.16f)
            it.line(GOLD, 0.20f, 0.42f, 0.42f, 0.20f, 0.09f)
            // grip
            it.line(OUT, 0.12f, 0.12f, 0.32f, 0.32f, 0.14f)
            it.line(WOOD, 0.13f, 0.13f, 0.31f, 0.31f, 0.07f)
            it.circle(GOLD, 0.11f, 0.11f, 0.06f)
        }
        d["bolt"] = {
            val b = floatArrayOf(0.58f, 0.94f, 0.18f, 0.44f, 0.46f, 0.44f, 0.36f, 0.06f, 0.82f, 0.58f, 0.52f, 0.58f)
            it.fill(OUT, it.grow(b, 0.5f, 0.5f, 1.12f))
            it.fill(GOLD, b)
            it.poly(GOLD_L, 0.58f, 0.94f, 0.30f, 0.50f, 0.42f, 0.50f)
        }

        // ---- tower ----
        d["tower"] = {
            it.rrect(OUT, 0.18f, 0.04f, 0.64f, 0.80f, 0.06f)
            it.rrect(GRAY_D, 0.23f, 0.08f, 0.54f, 0.62f, 0.03f)
            it.rrect(GRAY, 0.23f, 0.14f, 0.48f, 0.56f, 0.03f)
            for (bx in 0..2) {
                // Three battlements sit at x = 0.23, 0.43 and 0.63, each 0.14 wide with 0.06 gaps.
                // The last ends at 0.77, the right edge of the 0.54-wide body.
                it.rrect(GRAY, 0.23f + bx * 0.2f, 0.68f, 0.14f, 0.12f, 0.02f)
            }
            it.rrect(OUT, 0.42f, 0.08f, 0.16f, 0.20f, 0.06f)
            it.rrect(OUT, 0.44f, 0.42f, 0.12f, 0.12f, 0.02f)
            // tiny flag
            it.line(OUT, 0.5f, 0.82f, 0.5f, 0.98f, 0.05f)
            it.poly(RED, 0.52f, 0.97f, 0.74f, 0.92f, 0.52f, 0.86f)
        }

        // ---- heart ----
        d["heart"] = {
            val pts = ArrayList<Float>()
            for (i in 0..60) {
                // Takes 61 samples from t = 0 to 2π, so the last point repeats the first. The
                // curve is x = 16 sin³t, y = 13 cos t - 5 cos 2t - 2 cos 3t - cos 4t.
                val t = i / 60.0 * Math.PI * 2
                val s = sin(t)
                val x = 16 * (s * s * s)
                val y = 13 * cos(t) - 5 * cos(2 * t) - 2 * cos(3 * t) - cos(4 * t)
                // Dividing by 38 scales x from ±16 to about ±0.42 around 0.5. For y, t = π gives
                // -13 - 5 + 2 - 1 = -17, the tip at 0.52 - 17/38 ≈ 0.07. At t = 0 it gives 13 - 5
                // - 2 - 1 = 5, the point between the lobes at about 0.65.
                pts.add((0.5 + x / 38.0).toFloat())
                pts.add((0.52 + y / 38.0).toFloat())
            }
            val hp = pts.toFloatArray()
            it.fill(OUT, it.grow(hp, 0.5f, 0.5f, 1.12f))
            it.fill(Pal.c(0xE0303A), hp)
            it.fill(RED, it.grow(hp, 0.5f, 0.58f, 0.82f))
            it.ellipse(Color(1f, 1f, 1f, 0.6f), 0.34f, 0.68f, 0.08f, 0.06f)
        }

        // ---- magnet ----
        d["magnet"] = {
            val m = floatArrayOf(0.10f, 0.9f, 0.36f, 0.9f, 0.36f, 0.46f, 0.50f, 0.30f, 0.64f, 0.46f, 0.64f, 0.9f, 0.90f, 0.9f, 0.90f, 0.46f, 0.50f, 0.06f, 0.10f, 0.46f)
            it.fill(OUT, it.grow(m, 0.5f, 0.5f, 1.10f))
            it.fill(RED, m)
            it.rrect(GRAY, 0.10f, 0.72f, 0.26f, 0.18f, 0.02f)
            it.rrect(GRAY, 0.64f, 0.72f, 0.26f, 0.18f, 0.02f)
        }

        // ---- navigation ----
        d["home"] = {
            it.poly(W, 0.5f, 0.92f, 0.94f, 0.50f, 0.06f, 0.50f)
            it.rrect(W, 0.18f, 0.08f, 0.64f, 0.46f, 0.04f)
        }
        d["back"] = {
            it.poly(W, 0.08f, 0.50f, 0.5f, 0.9f, 0.5f, 0.64f, 0.9f, 0.64f, 0.9f, 0.36f, 0.5f, 0.36f, 0.5f, 0.1f)
        }
        // The arc runs from 110 to 420 degrees, a 310 degree sweep that leaves a 50 degree opening
        // between 60 and 110 degrees. The triangle is placed across that opening.
        d["retry"] = {
            it.arc(W, 0.5f, 0.48f, 0.26f, 0.38f, 110f, 420f)
            it.poly(W, 0.38f, 0.98f, 0.62f, 0.80f, 0.38f, 0.62f)
        }

        // ---- crown ----
        d["crown"] = {
            val c = floatArrayOf(0.08f, 0.22f, 0.92f, 0.22f, 0.96f, 0.78f, 0.72f, 0.5f, 0.5f, 0.86f, 0.28f, 0.5f, 0.04f, 0.78f)
            it.fill(OUT, it.grow(c, 0.5f, 0.5f, 1.10f))
            it.fill(GOLD, c)
            it.rrect(GOLD_D, 0.08f, 0.16f, 0.84f, 0.14f, 0.03f)
            it.circle(RED, 0.5f, 0.42f, 0.07f)
            it.circle(GEM, 0.28f, 0.36f, 0.05f)
            it.circle(GEM, 0.72f, 0.36f, 0.05f)
        }

        // ---- rays ----
        d["rays"] = {
            for (i in 0 until 12) {
                // Twelve wedges start every 30 degrees and each spans 13, leaving 17 degree gaps.
                // Their outer corners lie 0.7 from the centre, past the 0.5 distance to the cell's
                // sides.
                val a1 = Math.toRadians(i * 30.0)
                val a2 = Math.toRadians(i * 30.0 + 13)
                it.poly(W, 0.5f, 0.5f, cos(a1).toFloat() * 0.7f + 0.5f, sin(a1).toFloat() * 0.7f + 0.5f,
                    cos(a2).toFloat() * 0.7f + 0.5f, sin(a2).toFloat() * 0.7f + 0.5f)
            }
        }

        // ---- skull ----
        d["skull"] = {
            it.circle(W, 0.5f, 0.56f, 0.34f)
            it.rrect(W, 0.30f, 0.14f, 0.40f, 0.30f, 0.06f)
            it.circle(OUT, 0.37f, 0.54f, 0.09f)
            it.circle(OUT, 0.63f, 0.54f, 0.09f)
            it.poly(OUT, 0.50f, 0.42f, 0.55f, 0.32f, 0.45f, 0.32f)
        }

        // ---- plus / clock ----
        d["plus"] = {
            it.rrect(W, 0.40f, 0.10f, 0.20f, 0.80f, 0.06f)
            it.rrect(W, 0.10f, 0.40f, 0.80f, 0.20f, 0.06f)
        }
        // Both hands start at the centre: one runs along the vertical to y = 0.76, the other
        // toward (0.68, 0.40).
        d["clock"] = {
            it.ring(W, 0.5f, 0.5f, 0.34f, 0.44f)
            it.line(W, 0.5f, 0.5f, 0.5f, 0.76f, 0.08f)
            it.line(W, 0.5f, 0.5f, 0.68f, 0.40f, 0.08f)
        }

        // A fresh map is built on every call; build() calls this once and iterates the result
        // twice, values then keys.
        return d
    }
}
