/*
 * Pairs a mission's difficulty numbers with its map geometry and seed; n, pads and waves forward
 * to p.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.math.Vector2

/** A mission = difficulty ([MissionParams]) + map geometry. */
class MissionDef(
    val p: MissionParams,
    val ctrl: List<Vector2>,
    val river: List<Vector2>,
    val pond: Vector2,
    val seed: Int
) {
    val n get() = p.n
    val pads get() = p.pads
    val waves get() = p.waves
}
