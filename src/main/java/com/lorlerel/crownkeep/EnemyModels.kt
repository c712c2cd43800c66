package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.Model

/**
 * Mob model table — per-type own idle model if its .ckm file exists,
 * otherwise the shared enemy model + a color tint.
 */
object EnemyModels {
    private val idle = HashMap<EnemyType, Model>()
    private val real = HashSet<EnemyType>()   // which types have their own model

    fun init() {
        for (t in EnemyType.values()) {
            val m = when (t) {
                EnemyType.SOLDIER -> Models.enemy
                EnemyType.BOSS -> Models.boss
                else -> Ckm.model(t.model + "_idle")?.also {
                    Models.own(it)            // own material copy → per-instance flash
                    real.add(t)
                }
            }
            // A missing .ckm falls back to the shared model and leaves the type out of real, so it
            // gets tinted and scaled relative below.
            idle[t] = m ?: Models.enemy
            if (t == EnemyType.SOLDIER || t == EnemyType.BOSS) real.add(t)
        }
    }

    fun idle(t: EnemyType): Model = idle[t] ?: Models.enemy
    fun hasOwn(t: EnemyType): Boolean = t in real
    /** Model scale — soldier and boss use the shared constants, own models 1, the rest scale relative to the enemy scale. */
    fun scale(t: EnemyType): Float = when (t) {
        EnemyType.SOLDIER -> Models.enemyScale
        EnemyType.BOSS -> Models.bossScale
        else -> if (t in real) 1.0f else Models.enemyScale * if (t == EnemyType.KNIGHT) 1.15f else 0.9f
    }
}
