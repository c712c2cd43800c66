package com.lorlerel.crownkeep

/** Multipliers applied to a run; the defaults are neutral. */
class Mods(
    val heroDmg: Float = 1f,       // hero damage
    val heroRate: Float = 1f,      // hero fire rate
    val towerDmg: Float = 1f,      // tower damage
    val startGold: Int = 0,        // coins at mission start
    val keepMul: Float = 1f,       // keep multiplier
    val magnet: Float = 2.3f,
)
