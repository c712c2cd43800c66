package com.lorlerel.crownkeep

import com.badlogic.gdx.math.MathUtils

/**
 * Mob catalog + spawn table. model = Ckm key base name.
 * tint = placeholder coloring for types without their own model.
 */
enum class EnemyType(
    val model: String,      // base mob name for the model files
    val hp: Float, val speed: Float, val wallDmg: Float, val coins: Int,
    val walkRef: Float,     // reference walk speed
    val tint: FloatArray?,
) {
    SOLDIER("soldier",  1.00f, 1.00f, 1.0f, 1, 1.80f, null),
    GOBLIN( "goblin",   0.75f, 1.35f, 0.7f, 1, 2.20f, floatArrayOf(0.35f, 0.90f, 0.30f)),
    SKELETON("skeleton", 1.25f, 1.08f, 1.0f, 1, 1.90f, floatArrayOf(0.95f, 0.92f, 0.80f)),
    KNIGHT( "knight",   2.60f, 0.72f, 1.8f, 2, 1.30f, floatArrayOf(0.45f, 0.45f, 0.50f)),
    BOSS(   "boss",    22.00f, 0.62f, 3.0f, 15, 1.10f, null);   // slow, hard hits, big drops

    val boss get() = this == BOSS

    companion object {
        /** Spawn weight + type by mission — weak catalog in the early game, full pool later. */
        fun weights(mission: Int, wave: Int): FloatArray {
            // goblins from mission 2, skeletons from mission 4, knights from mission 7 and wave 2
            val goblin = if (mission >= 2) 0.18f + 0.02f * mission.coerceAtMost(12) else 0f
            val skel = if (mission >= 4) 0.20f else 0f
            val knight = if (mission >= 7 && wave >= 2) 0.08f + 0.004f * mission.coerceAtMost(30) else 0f
            // Soldier never drops below 0.2, so the weights can sum past 1. For mission 30, wave
            // 2: 0.42 + 0.2 + 0.2 leaves 0.18, which is raised to 0.2, for a sum of 1.02.
            val soldier = maxOf(0.2f, 1f - goblin - skel - knight)
            // Order must match the enum declaration order, since pick indexes values(); BOSS is
            // never picked.
            return floatArrayOf(soldier, goblin, skel, knight)
        }

        fun pick(mission: Int, wave: Int): EnemyType {
            val w = weights(mission, wave)
            var r = MathUtils.random(w.sum())
            for (i in w.indices) { r -= w[i]; if (r <= 0f) return values()[i] }
            // Reached only when float rounding leaves r above zero after the last weight.
            return SOLDIER
        }
    }
}
