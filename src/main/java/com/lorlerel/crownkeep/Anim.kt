/*
 * Loads animation clips one per loadStep call, each clip a list of per-frame Models played at a
 * fixed rate, and stores them in the named slots or the per-type maps. walkOf and attackOf pick a
 * clip for an enemy type, falling back to the soldier clips.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.g3d.Model

/**
 * G3D animation clips. One .ckm per frame, each loaded as its own Model; a clip picks which
 * frame Model to show for a given time or progress.
 */
object Anim {
    class Clip(val frames: List<Model>, val fps: Float) {
        /**
         * Wraps time into a looping frame index, and the second modulo keeps negative times valid:
         * with fps 10 and 3 frames, t = -0.15 gives -1, then (-1 + 3) % 3 = 2.
         */
        fun at(t: Float): Model = frames[((t * fps).toInt() % frames.size + frames.size) % frames.size]
        /**
         * Plays a clip once over progress p; p = 1 gives index size, which is clamped to the last
         * frame.
         */
        fun once(p: Float): Model = frames[(p * frames.size).toInt().coerceIn(0, frames.size - 1)]
    }

    var heroWalk: Clip? = null
    var heroIdle: Clip? = null
    var heroShoot: Clip? = null
    var soldierWalk: Clip? = null
    var soldierAttack: Clip? = null
    var bossWalk: Clip? = null
    var bossAttack: Clip? = null
    val walk = HashMap<EnemyType, Clip>()
    val attack = HashMap<EnemyType, Clip>()

    /**
     * Types without a mapped clip get the soldier clip only when EnemyModels.hasOwn is false;
     * otherwise the result is null.
     */
    fun walkOf(t: EnemyType) = when (t) { EnemyType.SOLDIER -> soldierWalk; EnemyType.BOSS -> bossWalk; else -> walk[t] ?: if (!EnemyModels.hasOwn(t)) soldierWalk else null }
    fun attackOf(t: EnemyType) = when (t) { EnemyType.SOLDIER -> soldierAttack; EnemyType.BOSS -> bossAttack; else -> attack[t] ?: if (!EnemyModels.hasOwn(t)) soldierAttack else null }

    // one clip per loadStep call
    private val queue = listOf(
        Triple("hero_walk", 17f) { c: Clip -> heroWalk = c },
        Triple("hero_idle", 5f) { c: Clip -> heroIdle = c },
        Triple("hero_shoot", 12f) { c: Clip -> heroShoot = c },
        Triple("soldier_walk", 27f) { c: Clip -> soldierWalk = c },
        Triple("soldier_attack", 8f) { c: Clip -> soldierAttack = c },
        Triple("boss_walk", 10f) { c: Clip -> bossWalk = c },
        Triple("boss_attack", 5f) { c: Clip -> bossAttack = c },
        Triple("goblin_walk", 30f) { c: Clip -> walk[EnemyType.GOBLIN] = c },
        Triple("goblin_attack", 9f) { c: Clip -> attack[EnemyType.GOBLIN] = c },
        Triple("skeleton_walk", 27f) { c: Clip -> walk[EnemyType.SKELETON] = c },
        Triple("skeleton_attack", 8f) { c: Clip -> attack[EnemyType.SKELETON] = c },
        Triple("knight_walk", 18f) { c: Clip -> walk[EnemyType.KNIGHT] = c },
        Triple("knight_attack", 6f) { c: Clip -> attack[EnemyType.KNIGHT] = c },
    )
    /**
     * Cursor into queue; it only advances and is never reset.
     */
    private var idx = 0

    fun loadStep(): Boolean {
        if (idx >= queue.size) return true
        val (name, fps, set) = queue[idx++]
        val frames = ArrayList<Model>()
        var f = 0
        // Frames are read from _0 upward until the first missing file; a frame whose Model comes
        // back null is skipped, but counting continues.
        while (Gdx.files.internal("models/${name}_$f.ckm").exists()) { Ckm.model("${name}_$f")?.let { Models.own(it); frames += it }; f++ }
        // With fewer than two frames the slot stays unset, so callers see null.
        if (frames.size >= 2) set(Clip(frames, fps))
        // Returns true once every queued clip has been tried; later calls return true at once.
        return idx >= queue.size
    }
}
