package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color

/** Oyunun sabit renk paleti. */
object Pal {
    /** 0xRRGGBB tamsayısından opak renk üretir. */
    fun c(hex: Int): Color =
        Color((hex shr 16 and 0xff) / 255f, (hex shr 8 and 0xff) / 255f, (hex and 0xff) / 255f, 1f)

    // doğa
    val grass = c(0x5DBB4E)
    /**
     * Constants are 0xRRGGBB values read by c(), which keeps only the low 24 bits and always sets
     * alpha 1; e.g. 0xFF8000 gives (1, 0.502, 0, 1).
     */
    val grass2 = c(0x57B449)
    val grass3 = c(0x63C053)
    val sand = c(0xE2C28A)
    val sandEdge = c(0xC9A36B)
    val stone = c(0x9C9CA6)
    val stone2 = c(0x85858F)
    val stoneLight = c(0xBDBDC6)
    val stoneDark = c(0x6E6E78)
    val wood = c(0x8A5A34)
    val wood2 = c(0x6E4426)
    val woodLight = c(0xA8733F)
    // takım renkleri / ten
    val blue = c(0x2F6FE0)
    val blueDark = c(0x2350A8)
    val blueLight = c(0x5A92F0)
    val red = c(0xE0262B)
    val redDark = c(0xA5161B)
    val redLight = c(0xFF4A4A)
    val skin = c(0xF2C29B)
    val ogre = c(0xE58F88)      // ogre derisi
    val gold = c(0xF6C12B)
    val goldDark = c(0xC98E12)
    // ağaç
    val leaf = c(0x2F8F3A)
    val leaf2 = c(0x3BA045)
    val leaf3 = c(0x267A31)
    val trunk = c(0x7A4E2C)
    // genel
    val white = c(0xF5F5F0)
    val dark = c(0x2A2A30)
    val cream = c(0xF0E2C0)
    val roofRed = c(0xC0463A)

    val padFill = c(0x3F9A45)
}
