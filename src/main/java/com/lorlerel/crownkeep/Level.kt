/*
 * Holds fixed map data as object constants: the playfield's X and Z bounds, the ctrl1 point list,
 * the river1 polyline, and a pond centre with its radius.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.math.Vector2

object Level {
    const val Z_MIN = -34f
    const val Z_MAX = 19f
    const val X_MIN = -11f
    const val X_MAX = 11f

    /**
     * Points run from 17 down to -25 in their second coordinate, all within X_MIN..X_MAX.
     */
    val ctrl1 = listOf(
        Vector2(-2.5f, 17f), Vector2(-3.5f, 11f), Vector2(-1f, 6.5f), Vector2(3.8f, 3.5f),
        Vector2(4.5f, -1.5f), Vector2(0.5f, -4.5f), Vector2(-4.8f, -7.5f), Vector2(-5f, -12.5f),
        Vector2(-1f, -16f), Vector2(4f, -18.5f), Vector2(3.5f, -22.5f), Vector2(0f, -25f)
    )

    /**
     * The last point's x of 12.5 lies past X_MAX.
     */
    val river1 = listOf(
        Vector2(-6.2f, 11.2f), Vector2(-2.5f, 10.9f), Vector2(1.5f, 9.7f),
        Vector2(5f, 10.3f), Vector2(8.5f, 9.4f), Vector2(12.5f, 9.1f)
    )

    // pond center and radius
    val pond1 = Vector2(-7.6f, 11.8f)
    const val pondR = 2.3f
}
