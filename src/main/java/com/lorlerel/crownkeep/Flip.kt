package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.Attribute
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.ModelInstance

/**
 * Display-state model switcher: an instance can only hold ONE model, so the
 * model swap is handled here. The swapped instances get the extra attributes
 * re-applied; instances are cached per model.
 */
class Flip(private val base: ModelInstance, private val extra: Attribute? = null, private val extra2: Attribute? = null) {

    private val cache = HashMap<Model, ModelInstance>()

    /** The instance matching the wanted model (missing/same model → the base). */
    fun of(m: Model?): ModelInstance {
        // Base already has its attributes set, so it is never cached or given them again.
        if (m == null || m === base.model) return base
        // One instance per model, kept for this Flip's lifetime; the extras are applied only when
        // it is created.
        return cache.getOrPut(m) {
            ModelInstance(m).apply {
                extra?.let { a -> for (mat in materials) mat.set(a) }
                extra2?.let { a -> for (mat in materials) mat.set(a) }
            }
        }
    }
}
