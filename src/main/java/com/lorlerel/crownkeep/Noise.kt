/*
 * Produces deterministic 2D noise. hash gives each integer lattice corner a value in 0..1. value
 * blends the four corners around a point with smoothed weights. fbm sums three octaves at rising
 * frequency, each with an offset seed.
 */
package com.lorlerel.crownkeep

import kotlin.math.floor

/** Tiny value-noise + fBm. Deterministic (seeded). */
object Noise {
    private fun hash(x: Int, z: Int, seed: Int): Float {
        var h = x * 374761393 + z * 668265263 + seed * 144665
        h = h xor (h ushr 13); h *= 1274126177; h = h xor (h ushr 16)
        // Keeping only the low 16 bits gives steps of 1/65535 across 0..1 inclusive.
        return (h and 0xffff) / 65535f
    }

    private fun smooth(t: Float) = t * t * (3 - 2 * t)

    /** Smooth 2D value noise in 0..1. */
    fun value(x: Float, z: Float, seed: Int = 0): Float {
        val xi = floor(x).toInt(); val zi = floor(z).toInt()
        val fx = smooth(x - xi); val fz = smooth(z - zi)
        val h00 = hash(xi, zi, seed); val h10 = hash(xi + 1, zi, seed)
        val h01 = hash(xi, zi + 1, seed); val h11 = hash(xi + 1, zi + 1, seed)
        val a = h00 + (h10 - h00) * fx
        val b = h01 + (h11 - h01) * fx
        return a + (b - a) * fz
    }

    /** 3-octave fractal noise, 0..1. */
    fun fbm(x: Float, z: Float, seed: Int = 0): Float {
        // The weights 0.55, 0.30 and 0.15 sum to 1, so the result stays within 0..1.
        return value(x, z, seed) * 0.55f +
                value(x * 2.1f, z * 2.1f, seed + 7) * 0.30f +
                value(x * 4.3f, z * 4.3f, seed + 13) * 0.15f
    }

    /** Remap with a smoothstep. */
    fun smoothstep(a: Float, b: Float, x: Float): Float {
        val t = ((x - a) / (b - a)).coerceIn(0f, 1f); return t * t * (3 - 2 * t)
    }
}
