/*
 * Carries one wave's spawn count, interval, enemy stats, bosses and coins.
 */
package com.lorlerel.crownkeep

class WaveDef(val count: Int, val interval: Float, val hp: Float, val speed: Float, val bosses: Int, val coins: Int)
