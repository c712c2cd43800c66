/*
 * Pad categories; Hud labels only non-TOWER pads, as WALL or UPGRADE.
 */
package com.lorlerel.crownkeep

enum class Kind { TOWER, WALL, CASTLE }
