package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color

/** Oyunun sabit renk paleti. */
object Pal {
    /** 0xRRGGBB tamsayısından opak renk üretir. */
    fun c(hex: Int): Color =
        Color((hex shr 16 and 0xff) / 255f, (hex shr 8 and 0xff) / 255f, (hex and 0xff) / 255f, 1f)

    // doğa
    val grass = c(6142798)
    /**
     * Constants are decimal 0xRRGGBB values read by c(), which keeps only the low 24 bits and
     * always sets alpha 1; e.g. 0xFF8000 gives (1, 0.502, 0, 1).
     */
    val grass2 = c(5747785)
    val grass3 = c(6537299)
    val sand = c(14860938)
    val sandEdge = c(13214571)
    val stone = c(10263718)
    val stone2 = c(8750479)
    val stoneLight = c(12434886)
    val stoneDark = c(7237240)
    val wood = c(9067060)
    val wood2 = c(7226406)
    val woodLight = c(11039551)
    // takım renkleri / ten
    val blue = c(3108832)
    val blueDark = c(2314408)
    val blueLight = c(5935856)
    val red = c(14689835)
    val redDark = c(10819099)
    val redLight = c(16730698)
    val skin = c(15909531)
    val ogre = c(15044488)      // ogre derisi
    val gold = c(16171307)
    val goldDark = c(13209106)
    // ağaç
    val leaf = c(3116858)
    val leaf2 = c(3907653)
    val leaf3 = c(2521649)
    val trunk = c(8015404)
    // genel
    val white = c(16119280)
    val dark = c(2763312)
    val cream = c(15786688)
    val roofRed = c(12600890)

    val padFill = c(4168261)
}
