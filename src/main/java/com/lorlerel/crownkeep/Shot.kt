/*
 * Holds one arrow or bolt projectile: its model, flight points, progress, target and damage.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.math.Vector3

class Shot(val bolt: Boolean) {
    /**
     * The model is picked once from bolt, which cannot change later.
     */
    val inst = ModelInstance(if (bolt) Models.bolt else Models.arrow)
    val pos = Vector3()
    val from = Vector3()
    val tgt = Vector3()
    var t = 0f
    var dur = 0.3f
    var dead = false
    var target: Enemy? = null
    var dmg = 1f
}
