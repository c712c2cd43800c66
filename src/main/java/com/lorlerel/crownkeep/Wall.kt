/*
 * Holds a built wall's model, hit points and animation timers.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.ModelInstance

class Wall(val pad: Pad) {
    val inst = ModelInstance(Models.wall)
    var hp = 45f; var maxHp = 45f
    var dead = false; var pop = 0f; var shake = 0f
}
