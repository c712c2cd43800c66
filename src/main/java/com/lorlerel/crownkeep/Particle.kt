/*
 * Mutable state of one particle: life, position, velocity, size, color, floor flag.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.math.Vector3

/** Tek bir parçacığın durumu. */
class Particle {
    var life = 0f; val pos = Vector3(); val vel = Vector3(); var max = 1f
    var size = 0.15f; val color = Color(); var floor = true
}
