package com.lorlerel.crownkeep

/**
 * Level DIFFICULTY (campaign) — only numbers: waves, pads and keep health.
 */
class MissionParams(
    val n: Int,
    val waves: List<WaveDef>,
    val pads: List<PadDef>,
    val keepHp: Float
) {
    /**
     * Counts regular enemies plus bosses across all waves, recomputed on each access.
     */
    val totalEnemies: Int get() = waves.sumOf { it.count + it.bosses }
    val bosses: Int get() = waves.sumOf { it.bosses }
}
