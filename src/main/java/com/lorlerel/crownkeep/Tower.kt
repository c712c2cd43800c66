/*
 * Holds one tower's position, its base and top model instances, and its combat values as plain
 * state without behaviour.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.math.Vector3

class Tower(val pos: Vector3) {
    val base = ModelInstance(Models.towerBase)
    val top = ModelInstance(Models.ballista)
    var yaw = 180f
    var cd = 0.5f
    var pop = 0f
    var dmg = 2f
    val range = 6.8f
    val rate = 0.75f
    var recoil = 0f
}
