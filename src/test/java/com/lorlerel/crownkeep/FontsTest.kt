/*
 * Checks Fonts on the headless host, drawing into a mocked Batch that draw still lays text out for
 * and returns a width from. The faces load once for the class on the 1080 x 1920 screen, where the
 * first test asserts Fonts.k is 1, so sizes and widths here are screen pixels.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.utils.Align
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.mockito.Mockito.mock

class FontsTest {
    companion object {
        /**
         * Fonts.load reads Gdx.graphics and Gdx.files, so Headless.init has to run before it.
         */
        @BeforeClass @JvmStatic fun setUp() { Headless.init(); Fonts.load() }
    }
    private val b = mock(Batch::class.java)

    @Test fun cyrillicAndAzerbaijaniLettersHaveGlyphs() {
        assertEquals(1f, Fonts.k, 0f)
        // A letter the face lacks falls back to the missing glyph; real letters differ from it and from each other.
        val missing = Fonts.width("\u0D9A\u0D9A\u0D9A", 40f, 1f)
        for (s in listOf("ЖЖЖ", "ƏƏƏ", "ğğğ", "İİİ")) {
            val w = Fonts.width(s, 40f, 1f)
            assertTrue(s, w > 0f); assertNotEquals(s, missing, w, 0.5f)
        }
        assertNotEquals(Fonts.width("ЖЖЖ", 40f, 1f), Fonts.width("ƏƏƏ", 40f, 1f), 0.5f)
    }

    @Test fun longLabelShrinksToMaxWidth() {
        val s = "ЕЖЕДНЕВНАЯ НАГРАДА"
        assertTrue(Fonts.width(s, 60f, 1f) > 300f)
        // draw rescales by 300 over the laid-out width and lays the text out again, so its result
        // lands on 300 within a pixel.
        assertEquals(300f, Fonts.draw(b, s, 540f, 900f, 60f, Color.WHITE, Align.center, 300f, 1f), 1f)
    }

    @Test fun drawReturnsTheWidthThatWidthPredicts() {
        val w = Fonts.width("MISSION 12", 44f, 1f)
        assertEquals(w, Fonts.draw(b, "MISSION 12", 100f, 900f, 44f, Color.WHITE, Align.left, 1000f, 1f), 1f)
        // Twice the size is twice as wide.
        assertEquals(2 * w, Fonts.width("MISSION 12", 88f, 1f), 2f)
    }
}
