/*
 * Draws vector shapes given in unit coordinates (u right, v up, both 0..1) into a supersampled
 * float buffer of (n·ss)² premultiplied RGBA samples, then scales them down into an n×n block of a
 * Pixmap. Shape builders return flat [u,v,...] contours. fill scan-converts these contours with an
 * even-odd rule and blends them source-over into buf, glow blends a radial gradient, and blit
 * averages each ss×ss block. Draws accumulate until clear(), so the usual order is clear, any
 * number of draws, then blit.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.math.MathUtils
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Yumuşatılmış doluluk maskesi (SSAA) + bu maskeyle bitmap'e boyama.
 * Gdx grafik API'si olmadan, saf CPU boyama.
 */
class Painter(val n: Int, private val ss: Int = 4) {
    /**
     * Side length of the supersample grid; with n=64 and ss=4 it is 256, and buf holds 4 floats
     * per sample.
     */
    private val w = n * ss
    private val buf = FloatArray(w * w * 4)                     // r,g,b,a (ön çarpanlı)

    fun clear() = buf.fill(0f)

    /** Birden fazla u[0..1] kontur üzerinde (v aşağı: 1-v·h) tarama doldurma, kaynak-üstte. */
    fun fill(c: Color, vararg contours: FloatArray) {
        // Scratch array for the edge crossings of one row; it doubles in size when full.
        var xsArr = FloatArray(64)
        // y sınır kutusu
        var minY = 1f
        var maxY = 0f
        for (ct in contours) for (i in 1 until ct.size step 2) {
            minY = min(minY, ct[i]); maxY = max(maxY, ct[i])
        }
        // Row 0 is the top (v=1), so maxY sets the first row and minY the last. One row of padding
        // is added on each side, then the range is clamped to the grid.
        val y0 = (w * (1f - maxY) - 1f).toInt().coerceAtLeast(0)
        val y1 = (w * (1f - minY) + 1f).toInt().coerceAtMost(w - 1)
        val ar = c.a
        // Source color premultiplied by alpha, so each blend below is dst·(1−a)+src.
        val cr = c.r * ar; val cg = c.g * ar; val cb = c.b * ar
        for (py in y0..y1) {
            // v of this row's sample centers.
            val yc = 1f - (py + 0.5f) / w
            var k = 0
            for (ct in contours) {
                val m = ct.size / 2
                for (i in 0 until m) {
                    val x0 = ct[i * 2]; val y_0 = ct[i * 2 + 1]
                    // The index wraps to 0, so each contour is closed implicitly by its
                    // last-to-first edge.
                    val x1 = ct[((i + 1) % m) * 2]; val y_1 = ct[((i + 1) % m) * 2 + 1]
                    // The half-open test counts a vertex shared by two edges only once and ignores
                    // horizontal edges, which keeps the crossing count per closed contour even.
                    if ((y_0 <= yc && y_1 > yc) || (y_1 <= yc && y_0 > yc)) {
                        if (k >= xsArr.size) xsArr = xsArr.copyOf(xsArr.size * 2)
                        xsArr[k++] = x0 + (yc - y_0) / (y_1 - y_0) * (x1 - x0)
                    }
                }
            }
            if (k < 2) continue
            // Sorted crossings pair up into inside spans (even-odd rule), so nested or overlapping
            // contours leave holes, which is how ring works.
            xsArr.sort(0, k)
            var q = 0
            while (q < k - 1) {
                // Covers the samples whose centers fall between the two crossings; e.g. with w=256
                // and x=0.5, ceil(127.5)=128, whose center 128.5/256 lies just past 0.5.
                val xa = ceil(xsArr[q] * w - 0.5f).toInt().coerceAtLeast(0)
                val xb = floor(xsArr[q + 1] * w - 0.5f).toInt().coerceAtMost(w - 1)
                var o = (py * w + xa) * 4
                for (px in xa..xb) {
                    val ia = 1f - ar
                    buf[o] = buf[o] * ia + cr
                    buf[o + 1] = buf[o + 1] * ia + cg
                    buf[o + 2] = buf[o + 2] * ia + cb
                    buf[o + 3] = buf[o + 3] * ia + ar
                    o += 4
                }
                q += 2
            }
        }
    }

    // ---- şekil üreticileri: [u,v,...] kontur dizisi döndürür ----
    fun circlePts(cx: Float, cy: Float, r: Float, seg: Int = 72, rx: Float = r): FloatArray =
        FloatArray(seg * 2) { val a = (it / 2) * MathUtils.PI2 / seg; if (it % 2 == 0) cx + rx * cos(a) else cy + r * sin(a) }

    fun circle(c: Color, cx: Float, cy: Float, r: Float) = fill(c, circlePts(cx, cy, r))
    fun ellipse(c: Color, cx: Float, cy: Float, rx: Float, ry: Float) = fill(c, circlePts(cx, cy, ry, rx = rx))
    fun ring(c: Color, cx: Float, cy: Float, r0: Float, r1: Float) {
        // The outer and inner circles go into one fill, and the even-odd rule keeps only the band
        // between r0 and r1.
        fill(c, circlePts(cx, cy, r1), circlePts(cx, cy, r0))
    }

    fun rrectPts(x: Float, y: Float, ww: Float, hh: Float, r0: Float): FloatArray {
        // The radius is clamped to half the shorter side so opposite corner arcs cannot cross.
        val r = min(r0, min(ww, hh) / 2f)
        val arr = ArrayList<Float>()
        fun corner(cx: Float, cy: Float, a0: Float) {
            // Each quarter arc has 9 points from a0 to a0+90°. Neighboring arcs are joined by the
            // straight sides.
            repeat(9) {
                val a = Math.toRadians(a0 + it * 90.0 / 8).toFloat()
                arr.add(cx + r * cos(a)); arr.add(cy + r * sin(a))
            }
        }
        // Corners run bottom-right, top-right, top-left, bottom-left, counterclockwise with v up,
        // for 36 points in total.
        corner(x + ww - r, y + r, -90f)
        corner(x + ww - r, y + hh - r, 0f)
        corner(x + r, y + hh - r, 90f)
        corner(x + r, y + r, 180f)
        return arr.toFloatArray()
    }

    /** Halka-dilim: r0–r1, a0→a1 derece. */
    fun arc(c: Color, cx: Float, cy: Float, r0: Float, r1: Float, a0: Float, a1: Float, seg: Int = 48) {
        // Points 0..seg trace radius r1 from a0 to a1, and points seg+1..2seg+1 trace r0 back from
        // a1 to a0, forming one closed band.
        val p = FloatArray((seg + 1) * 4)
        for (i in 0..seg) {
            val a = Math.toRadians((a0 + (a1 - a0) * i / seg).toDouble())
            val ca = cos(a).toFloat(); val sa = sin(a).toFloat()
            p[i * 2] = cx + ca * r1; p[i * 2 + 1] = cy + sa * r1
            p[(seg * 2 + 1 - i) * 2] = cx + ca * r0; p[(seg * 2 + 1 - i) * 2 + 1] = cy + sa * r0
        }
        fill(c, p)
    }
    fun rrect(c: Color, x: Float, y: Float, ww: Float, hh: Float, r: Float) = fill(c, rrectPts(x, y, ww, hh, r))
    fun poly(c: Color, vararg p: Float) = fill(c, p)
    fun line(c: Color, x0: Float, y0: Float, x1: Float, y1: Float, t: Float) {
        val dx = x1 - x0; val dy = y1 - y0; val len = sqrt(dx * dx + dy * dy)
        // Unit normal of the segment, scaled to half the thickness t.
        val nx = -dy / len * t / 2f; val ny = dx / len * t / 2f
        poly(c, x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny)
        // Round caps at both ends.
        circle(c, x0, y0, t / 2f); circle(c, x1, y1, t / 2f)
    }
    fun starPts(cx: Float, cy: Float, r: Float, inner: Float = 0.48f, pts: Int = 5, rot: Float = 90f): FloatArray =
        FloatArray(pts * 4) {
            val i = it / 2
            // Vertices alternate between outer and inner radius every 180/pts degrees; rot=90 puts
            // the first tip straight up.
            val rr = if (i % 2 == 0) r else r * inner
            val a = Math.toRadians(rot + i * 180.0 / pts).toFloat()
            if (it % 2 == 0) cx + rr * cos(a) else cy + rr * sin(a)
        }

    /** Noktaları (cx, cy) çevresinde k oranında ölçekler. */
    fun grow(p: FloatArray, cx: Float, cy: Float, k: Float) = FloatArray(p.size) {
        if (it % 2 == 0) cx + (p[it] - cx) * k else cy + (p[it] - cy) * k
    }

    /** Yumuşak radyal parıltı. */
    fun glow(c: Color, cx: Float, cy: Float, r: Float) {
        for (py in 0 until w) for (px in 0 until w) {
            val u = (px + 0.5f) / w; val v = 1f - (py + 0.5f) / w
            val d = sqrt((u - cx) * (u - cx) + (v - cy) * (v - cy)) / r
            if (d >= 1f) continue
            // Quadratic falloff from c.a at the center to 0 at r; e.g. d=0.5 gives a = c.a·0.25.
            val a = c.a * (1f - d) * (1f - d)
            val o = (py * w + px) * 4
            val ia = 1f - a
            // c is not premultiplied, so c·a forms the premultiplied source here.
            buf[o] = c.r * a + buf[o] * ia; buf[o + 1] = c.g * a + buf[o + 1] * ia
            buf[o + 2] = c.b * a + buf[o + 2] * ia; buf[o + 3] = buf[o + 3] * ia + a
        }
    }

    /** Maskeyi bitmap üzerine x0,y0 ofsetiyle boyar (SSAA ortalamalı, düz renk). */
    fun blit(pm: Pixmap, x0: Int, y0: Int) {
        val inv = 1f / (ss * ss)
        for (y in 0 until n) for (x in 0 until n) {
            var r = 0f; var g = 0f; var b = 0f; var a = 0f
            for (sy in 0 until ss) for (sx in 0 until ss) {
                // Pixmap row y reads sample rows y·ss to y·ss+ss−1, so the top of the mask (v=1)
                // lands at y0.
                val o = ((y * ss + sy) * w + x * ss + sx) * 4
                r += buf[o]; g += buf[o + 1]; b += buf[o + 2]; a += buf[o + 3]
            }
            a *= inv
            // Nearly empty pixels are written as 0 rather than dividing by a tiny alpha.
            if (a <= 0.002f) { pm.drawPixel(x0 + x, y0 + y, 0); continue }
            // The sums are premultiplied, so the color is sum_r/sum_a, and inv/a equals 1/sum_a.
            // E.g. with ss=4 and half the samples opaque red: a=0.5, k=0.125, r=8·0.125=1.
            val k = inv / a
            pm.drawPixel(
                x0 + x, y0 + y,
                Color.rgba8888((r * k).coerceIn(0f, 1f), (g * k).coerceIn(0f, 1f), (b * k).coerceIn(0f, 1f), a.coerceIn(0f, 1f))
            )
        }
    }
}
