package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector3

/** A coin pickup and its movement state. */
class Coin {
    /**
     * Each coin has its own instance of the shared coin model, so transform is per coin.
     */
    val inst = ModelInstance(Models.coin)
    val pos = Vector3()
    val vel = Vector3()
    var spin = MathUtils.random(360f)   // random starting rotation
    var dead = false
    var pad: Pad? = null
    var state = 0
    var t = 0f
    val from = Vector3()
}
