/*
 * Holds the keeper's render instance, position, facing and shooting stats as mutable state that
 * other code reads and updates; flip swaps its shown model.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3

/** Keeper: own ModelInstance, position+facing, stat block. */
class Hero {
    val inst = ModelInstance(Models.hero)
    val pos = Vector3()
    var yaw = 180f
    var cd = 0f                   // shoot cooldown
    var dmg = 1f
    var range = 5.5f              // shooting range
    var rate = 0.32f              // sec/shot
    var walkT = 0f
    var shootT = 0f
    var moving = false
    val move = Vector2()
    var groundY = 0f
    /**
     * No extra attributes are passed, so swapped instances keep their models' own materials.
     */
    val flip = Flip(inst)
}
