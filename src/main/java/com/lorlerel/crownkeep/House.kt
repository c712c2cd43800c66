/*
 * Places one house model at a given position with a random facing.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector3

class House(val pos: Vector3, variant: Int) {
    /**
     * variant % 3 picks the model: variant 4 gives house2, and negative remainders fall to house3.
     */
    val inst = ModelInstance(
        when (variant % 3) { 0 -> Models.house; 1 -> Models.house2; else -> Models.house3 }
    )
    /**
     * Facing lands between 155 and 205 degrees.
     */
    val yaw = MathUtils.random(-25f, 25f) + 180f
    var pop = 0f
}
