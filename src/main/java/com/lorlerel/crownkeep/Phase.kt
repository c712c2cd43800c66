/*
 * Game states: main menu, active play, and the win and lose outcomes.
 */
package com.lorlerel.crownkeep

enum class Phase { MENU, PLAY, WIN, LOSE }
