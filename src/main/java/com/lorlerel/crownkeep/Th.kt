/*
 * Keeps the shared HUD colours as single Color objects, built once from hex literals by Pal.c,
 * plus two translucent ones made directly.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color

/** Shared HUD colour palette. */
object Th {
    /**
     * Each val fixes only the reference; the Color itself is still mutable, so changing its fields
     * changes it for every user.
     */
    val navy = Pal.c(0x1B2750)
    val navy2 = Pal.c(0x273A70)
    val blue = Pal.c(0x3A67C9)
    val blueL = Pal.c(0x5C8DF0)
    val panel = Pal.c(0x2C4585)
    val panelIn = Pal.c(0x3B5BA8)
    val card = Pal.c(0x4A6CC0)
    val cardD = Pal.c(0x34509A)
    val gold = Pal.c(0xFFC933)
    val goldD = Pal.c(0xC98512)
    val goldL = Pal.c(0xFFE58A)
    val green = Pal.c(0x4CC94C)
    val greenD = Pal.c(0x2A8A34)
    val red = Pal.c(0xEE4B4B)
    val redD = Pal.c(0xA82A2F)
    val purple = Pal.c(0x9A5CF0)
    val purpleD = Pal.c(0x5E33A8)
    val orange = Pal.c(0xFF9A2E)
    val orangeD = Pal.c(0xC0601A)
    val gray = Pal.c(0x8D95A8)
    val grayD = Pal.c(0x5A6275)
    val outline = Pal.c(0x151228)
    val cream = Pal.c(0xFFF4DA)
    /**
     * Black at 0.62 alpha, so what lies beneath still shows through.
     */
    val dim = Color(0f, 0f, 0f, 0.62f)
    val textDim = Color(1f, 1f, 1f, 0.72f)
}
