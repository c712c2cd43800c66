/*
 * Builds a flat path on the XZ plane from control points. init samples a Catmull-Rom spline
 * through every control point into a polyline (xs, zs) and stores the running arc length in cum.
 * point maps a distance along the path to a position by binary search and linear interpolation,
 * dir derives the heading from two point calls, and dist measures to the nearest stored sample.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import kotlin.math.sqrt

/** İçinden geçen düğümler, Catmull-Rom eğrisiyle pürüzsüzleştirilmiş bir patika. Yükseklik = 0 (taban). */
class Path(ctrl: List<Vector2>) {
    val xs: FloatArray
    val zs: FloatArray
    val cum: FloatArray       // yay uzunluğu
    val length: Float
    /**
     * Scratch vectors reused by every dir call.
     */
    private val ta = Vector3(); private val tb = Vector3()

    init {
        val raw = ArrayList<Vector2>()
        val n = ctrl.size
        for (i in 0 until n - 1) {
            // End segments repeat the first or last control point as the missing neighbor.
            val p0 = ctrl[(i - 1).coerceAtLeast(0)]; val p1 = ctrl[i]
            val p2 = ctrl[i + 1]; val p3 = ctrl[(i + 2).coerceAtMost(n - 1)]
            // About one sample per 0.2 units of chord length, with at least 4 per segment.
            val seg = (p1.dst(p2) / 0.2f).toInt().coerceAtLeast(4)
            for (j in 0 until seg) raw.add(catmull(p0, p1, p2, p3, j.toFloat() / seg))
        }
        // Each segment emits t in [0,1), so the final control point is appended explicitly.
        raw.add(ctrl.last().cpy())
        xs = FloatArray(raw.size) { raw[it].x }
        zs = FloatArray(raw.size) { raw[it].y }
        cum = FloatArray(raw.size)
        for (i in 1 until raw.size) cum[i] = cum[i - 1] + raw[i].dst(raw[i - 1])
        length = cum.last()
    }

    private fun catmull(p0: Vector2, p1: Vector2, p2: Vector2, p3: Vector2, t: Float): Vector2 {
        val t2 = t * t; val t3 = t2 * t
        fun c(a: Float, b: Float, c: Float, d: Float) =
            0.5f * ((2f * b) + (-a + c) * t + (2f * a - 5f * b + 4f * c - d) * t2 + (-a + 3f * b - 3f * c + d) * t3)
        return Vector2(c(p0.x, p1.x, p2.x, p3.x), c(p0.y, p1.y, p2.y, p3.y))
    }

    fun point(s: Float, out: Vector3): Vector3 {
        val ss = s.coerceIn(0f, length)
        var lo = 0; var hi = cum.size - 1
        // Narrows to lo, hi with cum[lo] ≤ ss ≤ cum[hi].
        while (hi - lo > 1) { val m = (lo + hi) ushr 1; if (cum[m] <= ss) lo = m else hi = m }
        // Zero-length steps give t=0 instead of dividing by zero.
        val t = (if (cum[hi] - cum[lo] > 1e-5f) (ss - cum[lo]) / (cum[hi] - cum[lo]) else 0f)
        return out.set(xs[lo] + (xs[hi] - xs[lo]) * t, 0f, zs[lo] + (zs[hi] - zs[lo]) * t)
    }

    /** s'deki gidiş yönü (XZ birim). */
    fun dir(s: Float, out: Vector2): Vector2 {
        // Near either end, the clamped samples make this window one-sided.
        point(s - 0.3f, ta); point(s + 0.3f, tb)
        return out.set(tb.x - ta.x, tb.z - ta.z).nor()
    }

    /** Yataya (XZ) en yakın patika uzaklığı. */
    fun dist(x: Float, z: Float): Float {
        var best = Float.MAX_VALUE
        // Uses the nearest sample rather than the nearest segment, so the result can exceed the
        // true distance by up to half the sample spacing.
        for (i in xs.indices) {
            val d = (xs[i] - x) * (xs[i] - x) + (zs[i] - z) * (zs[i] - z)
            if (d < best) best = d
        }
        return sqrt(best)
    }
}
