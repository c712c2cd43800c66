/*
 * Carries one mission's outcome and wave counts, plus mutable timers and reward flags set
 * afterwards.
 */
package com.lorlerel.crownkeep

/** An end-of-mission tally. */
class Result(
    val win: Boolean, val n: Int, val stars: Int, val gems: Int,
    val first: Boolean, val wave: Int, val waves: Int,
) {
    var t = 0f
    var doubled = false
    var granted = false
    var adUsed = false
    var shown = 0f
}
