package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.Batch
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.Align
import kotlin.math.roundToInt

/**
 * Every label's text: two FreeType faces (bold, condensed bold) built for the screen's pixel
 * density and scaled per call. Glyphs are rendered on first use, so all four languages show.
 */
object Fonts {
    /** Screen pixels per drawing unit that the faces were last built for; 0 before load(). */
    var k = 0f
        private set
    /** Faces are rendered at 64 units; other sizes scale from there. */
    private const val BASE = 64f
    private var px = BASE
    private val files = listOf("fonts/DejaVuSans-Bold.ttf", "fonts/DejaVuSansCondensed-Bold.ttf")
    // Incremental fonts ask their generator for each new glyph, so both live together.
    private val gens = ArrayList<FreeTypeFontGenerator>()
    private val faces = ArrayList<BitmapFont>()
    private val lay = GlyphLayout()

    fun load() {
        faces.forEach { it.dispose() }; gens.forEach { it.dispose() }; faces.clear(); gens.clear()
        val w = Gdx.graphics.width
        k = w / Ui.virtualW(w, Gdx.graphics.height)
        px = (BASE * k).roundToInt().coerceAtLeast(8).toFloat()
        for (f in files) {
            val g = FreeTypeFontGenerator(Gdx.files.internal(f)).also { gens += it }
            faces += g.generateFont(FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                // No mipmaps: glyphs added later are written into level 0 only.
                size = px.toInt(); incremental = true
                minFilter = Texture.TextureFilter.Linear; magFilter = Texture.TextureFilter.Linear
            }).apply { setUseIntegerPositions(false) }
        }
    }

    /** The face scaled so its text is [size] units tall; null before load(). */
    private fun face(alt: Boolean, size: Float) = faces.getOrNull(if (alt) 1 else 0)?.also { it.data.setScale(size / px) }

    /**
     * Draws [s] with its vertical centre at [y], aligned at [x] per libGDX Align, shrunk to fit
     * [maxW]; [k] is the batch's pixels per unit. Returns the width drawn.
     */
    fun draw(b: Batch, s: String, x: Float, y: Float, size: Float, c: Color, align: Int, maxW: Float,
             k: Float, alt: Boolean = false): Float {
        val f = face(alt, size) ?: return 0f
        lay.setText(f, s, c, 0f, align, false)
        if (lay.width > maxW) { f.data.setScale(f.scaleX * maxW / lay.width); lay.setText(f, s, c, 0f, align, false) }
        // BitmapFont draws from the cap line down; snapping to whole pixels keeps glyphs sharp.
        f.draw(b, lay, (x * k).roundToInt() / k, ((y + f.capHeight / 2f) * k).roundToInt() / k)
        return lay.width
    }

    /** Width that [draw] gives [s] before fitting. */
    fun width(s: String, size: Float, k: Float): Float {
        val f = face(false, size) ?: return 0f
        lay.setText(f, s)
        return (lay.width * k).roundToInt() / k
    }

    /** The title: the heavy face in gold, ringed in ink over a drop shadow so it reads over the sky. */
    fun logo(b: Batch, text: String, x: Float, y: Float, size: Float) {
        val o = size * 0.05f
        draw(b, text, x, y - o * 1.8f, size, Ui.SHADOW, Align.center, 1000f, k)
        for (i in 0 until 8) draw(b, text, x + MathUtils.cosDeg(i * 45f) * o, y + MathUtils.sinDeg(i * 45f) * o, size, Th.outline, Align.center, 1000f, k)
        draw(b, text, x, y, size, Th.gold, Align.center, 1000f, k)
    }
}
