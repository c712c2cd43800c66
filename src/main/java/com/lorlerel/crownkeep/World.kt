package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color

const val SHOOT_T = 0.18f
/**
 * One shared Color instance, so mutating it changes it for every user.
 */
val FALL_BLUE: Color = Pal.c(0xBFE8F8)
