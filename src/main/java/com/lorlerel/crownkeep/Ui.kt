package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.NinePatch
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.TextureRegion
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.utils.Align
import com.badlogic.gdx.utils.Disposable
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Immediate-mode UI kit: virtual-resolution coordinates, rounded surfaces drawn
 * from a 9-patch rounded-corner texture, 3D "chunky" buttons and animated primitives.
 */
class Ui : Disposable {
    // The virtual width is at least 1080 and follows the aspect ratio at a
    // 1920 reference height; the height then follows the screen's aspect.
    private val R = 40f // rounded-corner radius of the corner texture
    var W = 1080f
        private set
    var H = 1920f
        private set

    val b = SpriteBatch()

    private val white: Texture
    private val whiteR: TextureRegion

    /** White rounded-corner texture used as a 9-patch; tinted per draw. */
    private val roundTex: Texture
    private val round: NinePatch

    init {
        val pm = Pixmap(4, 4, Pixmap.Format.RGBA8888).also {
            it.setColor(Color.WHITE); it.fill()
        }
        white = Texture(pm)
        // The region lies inside the all-white texture, so filtering at its edges still samples
        // white texels.
        whiteR = TextureRegion(white, 1, 1, 2, 2)
        pm.dispose()

        // With R = 40 the texture is 84px: two 40px corners and a 4px solid middle band.
        val r = R.toInt(); val sz = r * 2 + 4
        val rp = Pixmap(sz, sz, Pixmap.Format.RGBA8888)
        // Without blending off, drawPixel would blend onto the empty pixmap instead of writing
        // each alpha exactly.
        rp.setBlending(Pixmap.Blending.None)
        for (y in 0 until sz) for (x in 0 until sz) {
            // Distance from the corner's circle center, measured at the pixel center (the 0.5).
            // Columns in the middle band get 0, so only the corners curve.
            val dx = if (x < r) (r - x - 0.5f) else if (x >= sz - r) (x - (sz - r) + 0.5f) else 0f
            val dy = if (y < r) (r - y - 0.5f) else if (y >= sz - r) (y - (sz - r) + 0.5f) else 0f
            val d = sqrt(dx * dx + dy * dy)
            // Alpha is r - d + 0.5 clamped to 0..1, so the edge gets a 1px antialiased ramp: d =
            // 39.5 gives 1, d = 40 gives 0.5, d = 40.5 gives 0.
            rp.drawPixel(x, y, Color.rgba8888(1f, 1f, 1f, (r - d + 0.5f).coerceIn(0f, 1f)))
        }
        // Mipmaps keep the corners smooth when rr scales the patch well below its native size.
        roundTex = Texture(rp, true)
        roundTex.setFilter(Texture.TextureFilter.MipMapLinearLinear, Texture.TextureFilter.Linear)
        rp.dispose()
        // Borders of r + 1 = 41px on each side leave a 2px opaque center, which is the only part
        // that stretches.
        round = NinePatch(TextureRegion(roundTex), r + 1, r + 1, r + 1, r + 1)

        resize(Gdx.graphics.width, Gdx.graphics.height)
    }

    var time = 0f

    // ---- Input (virtual coords, bottom-left origin) ----
    var cx = 0f
        private set
    var cy = 0f
        private set
    var down = false
        private set
    private var px0 = 0f; private var py0 = 0f
    private var click = false; private var clickX = 0f; private var clickY = 0f
    private var moved = 0f       // total pointer travel this press (drag vs tap)
    val isDragging get() = moved >= DRAG
    var pressX = 0f
        private set
    var pressY = 0f
        private set
    /** This frame's touch movement — states pan content by this + momentum. */
    var dragDX = 0f
        private set
    var dragDY = 0f
        private set

    // When false, presses and clicks are ignored.
    var enabled = true
    // Invoked by buttons/toggles the moment they are clicked.
    var onClick: () -> Unit = {}

    fun resize(w: Int, h: Int) {
        // W is at least 1080 and H is at least 1920. A 1600x1200 screen gives W = 2560 and H =
        // 1920. A 1080x2400 screen gives W = 1080 and H = 2400.
        W = virtualW(w, h); H = W * h / w
        b.projectionMatrix.setToOrtho2D(0f, 0f, W, H)
        // Reload fonts only when the pixel density changed.
        if (abs(Fonts.k - w / W) > 0.001f) Fonts.load()
    }

    /**
     * Flips y from top-left screen space to the bottom-left virtual origin. On a 1080x1920 screen,
     * the touch (540, 0) maps to (540, 1920).
     */
    private fun toVirtual(sx: Int, sy: Int): Pair<Float, Float> =
        sx * W / Gdx.graphics.width to (Gdx.graphics.height - sy) * H / Gdx.graphics.height

    fun touchDown(sx: Int, sy: Int) {
        val (x, y) = toVirtual(sx, sy)
        down = true; px0 = x; py0 = y; cx = x; cy = y
        pressX = x; pressY = y; moved = 0f
    }
    fun touchDragged(sx: Int, sy: Int) {
        val (x, y) = toVirtual(sx, sy)
        // Several drag events can arrive in one frame, so the deltas add up until endFrame clears
        // them.
        dragDX += x - cx; dragDY += y - cy
        // Travel is summed per axis and never cancels out, so wiggling back and forth past DRAG
        // still counts as a drag.
        moved += abs(x - cx) + abs(y - cy); cx = x; cy = y
    }
    fun touchUp(sx: Int, sy: Int) {
        val (x, y) = toVirtual(sx, sy)
        down = false
        // Only a short-travel release becomes a click, and it records where the pointer was let
        // go.
        if (moved < DRAG) { click = true; clickX = x; clickY = y }
    }
    /** Call at end of every frame so click/drag don't leak across frames. */
    fun endFrame() { click = false; dragDX = 0f; dragDY = 0f }
    /** Abandon the current press — used when the world under it is replaced
     *  (e.g. a popup closing) so no leftover touch re-activates UI. */
    fun cancelTouch() { down = false; click = false }

    /** Raw screen-space hit test (for widgets that do their own press logic). */
    fun contains(sx: Int, sy: Int, x: Float, y: Float, w: Float, h: Float): Boolean {
        val (vx, vy) = toVirtual(sx, sy)
        // Ranges are inclusive, so points exactly on an edge count as inside.
        return vx in x..(x + w) && vy in y..(y + h)
    }

    private fun inside(px: Float, py: Float, x: Float, y: Float, w: Float, h: Float) =
        px in x..(x + w) && py in y..(y + h)

    /** Pressed & held for pan/hold interactions. */
    fun pressed(x: Float, y: Float, w: Float, h: Float) = enabled && down &&
            moved < DRAG && inside(px0, py0, x, y, w, h) && inside(cx, cy, x, y, w, h)

    fun clicked(x: Float, y: Float, w: Float, h: Float): Boolean {
        if (!enabled) return false
        // Both the press and the release must fall inside the rect. The click is consumed, so only
        // the first widget asking this frame gets it.
        if (click && inside(px0, py0, x, y, w, h) && inside(clickX, clickY, x, y, w, h)) {
            click = false; return true
        }
        return false
    }
    fun clickedAnywhere(): Boolean {
        if (!enabled) return false
        // Consumes the click as well, so anything checked after this sees no click.
        if (click) { click = false; return true }; return false
    }

    fun begin() {
        Gdx.gl.glEnable(GL20.GL_BLEND)
        // The projection is set again here so the batch draws in virtual coordinates even if its
        // matrix was changed after resize.
        b.projectionMatrix.setToOrtho2D(0f, 0f, W, H)
        b.begin()
    }
    fun end() = b.end()

    fun rect(x: Float, y: Float, w: Float, h: Float, c: Color) {
        // The color is reset so later draws aren't tinted.
        b.color = c; b.draw(whiteR, x, y, w, h); b.color = Color.WHITE
    }

    fun rr(x: Float, y: Float, w: Float, h: Float, r0: Float, c: Color) {
        // A zero or negative size draws nothing.
        if (w <= 0f || h <= 0f) return
        // Never over-cap the radius (a NinePatch with oversized borders
        // mangles the shape): at most half the shorter side, and at least 1px.
        val r = r0.coerceAtMost(minOf(w, h) / 2f).coerceAtLeast(1f)
        // The patch is drawn at w/s by h/s and then scaled by s, so its 41px borders shrink to
        // exactly r and a pill (r = h/2) leaves no negative middle. For example, r = 20.5 gives
        // s = 0.5, and a 200x100 rect is laid out as 400x200.
        val s = r / (R + 1) // the borders are R + 1 px: the corner curve plus one solid px
        b.color = c; round.draw(b, x, y, 0f, 0f, w / s, h / s, s, s, 0f); b.color = Color.WHITE
    }

    fun circle(cx: Float, cy: Float, r: Float, c: Color) {
        // The circle fills about 126 of the texture's 128px. For r = 42 this gives a size of 84 ×
        // 128 / 126 ≈ 85.3.
        val s = r * 2 * 128f / 126f // texture has ~1px transparent margin
        icon("circle", cx, cy, s, c)
    }

    fun icon(name: String, cx: Float, cy: Float, size: Float, c: Color = Color.WHITE, rot: Float = 0f) {
        // An unknown icon name draws nothing.
        val t = Icons.get(name) ?: return
        b.color = c
        // The origin sits at the center, so rot spins the icon in place.
        b.draw(t, cx - size / 2, cy - size / 2, size / 2, size / 2, size, size, 1f, 1f, rot)
        b.color = Color.WHITE
    }

    /** Draws text through [Fonts]. [alt] picks the alternate face. */
    fun text(s: String, x: Float, y: Float, size: Float, c: Color = Color.WHITE,
             align: Int = Align.center, maxW: Float = W - 40f, alt: Boolean = false): Float =
        Fonts.draw(b, s, x, y, size, c, align, maxW, Fonts.k, alt)

    fun textW(s: String, size: Float): Float = Fonts.width(s, size, Fonts.k)

    /**
     * A "chunky" button: bright face, dark thick bottom lip (the clay plasticine
     * look). The whole thing squishes down while pressed. Returns true on
     * the frame it was clicked.
     */
    fun button(
        label: String, x: Float, y: Float, w: Float, h: Float,
        face: Color, lip: Color, size: Float = h * 0.42f,
        icon: String? = null, iconSize: Float = h * 0.5f,
        enabled: Boolean = true, sub: String? = null, pulse: Boolean = false
    ): Boolean {
        // Disabled buttons never look pressed.
        val pr = enabled && pressed(x, y, w, h)
        // pulse: a gentle breathing scale — draws the eye without flashing/blinking
        val sc = if (pulse && !pr) 1f + sin(time * 5f) * 0.035f else 1f
        val ww = w * sc; val hh = h * sc
        // Scaling keeps the button centered on its original rect.
        val xx = x - (ww - w) / 2; val yy = y - (hh - h) / 2
        drawButton(xx, yy, ww, hh, if (enabled) face else Th.gray,
            if (enabled) lip else Th.grayD, pr)
        val dy = if (pr) -hh * 0.06f else 0f
        val lipH = hh * 0.1f
        // optically center label+icon on the visible raised face (avoids the
        // off-center look that bottom-heavy font metrics cause)
        val cy = yy + lipH + (hh - lipH) / 2 + dy + (if (sub != null) hh * 0.1f else 0f)
        val tc = if (enabled) Color.WHITE else Color(1f, 1f, 1f, 0.75f)
        if (icon != null && label.isNotEmpty()) {
            // The label width is capped at the same maxW passed to text, so the icon+label group
            // centers on what is actually drawn.
            val tw = min(textW(label, size), ww - iconSize - 70f)
            val total = iconSize + 14f + tw
            val x0 = xx + ww / 2 - total / 2
            this.icon(icon, x0 + iconSize / 2, cy, iconSize)
            text(label, x0 + iconSize + 14f, cy, size, tc, Align.left, ww - iconSize - 70f)
        } else if (icon != null) {
            this.icon(icon, xx + ww / 2, cy, iconSize)
        } else {
            text(label, xx + ww / 2, cy, size, tc, maxW = ww - 40f)
        }
        sub?.let { text(it, xx + ww / 2, cy - hh * 0.3f, size * 0.5f, Color(1f, 1f, 1f, 0.92f), maxW = ww - 40f) }
        // Hit tests use the unscaled rect. A disabled button still takes the click, so the click
        // is not left for a later check.
        if (!enabled) { clicked(x, y, w, h); return false } // consume the press
        if (clicked(x, y, w, h)) { onClick(); return true }; return false
    }

    fun drawButton(x: Float, y: Float, w: Float, h: Float, face: Color, lip: Color, pressed: Boolean) {
        // The radius is 32% of the height, capped at 48. The outline offset is never under 5.
        val r = min(h * 0.32f, 48f)
        val o = max(5f, h * 0.045f)
        val lipH = h * 0.1f
        // drop shadow
        rr(x - o * 0.2f, y - o * 1.6f, w + o * 0.4f, h, r + o, SHADOW)
        // ink outline
        rr(x - o, y - o, w + o * 2, h + o * 2, r + o, Th.outline)
        // When pressed, the face sinks by three quarters of the lip height.
        val fy = if (pressed) y + lipH * 0.25f else y + lipH
        val fh = h - lipH
        // The lip is shortened while pressed so it stays level with the lowered face top.
        rr(x, y, w, if (pressed) fh + lipH * 0.25f else h, r, lip) // 3D lip
        rr(x, fy, w, fh, r, face)                                  // face
        rr(x + w * 0.05f, fy + fh * 0.5f, w * 0.9f, fh * 0.42f, r * 0.8f, GLOSS) // gloss
    }

    /** A rounded HUD card / panel. */
    fun panel(x: Float, y: Float, w: Float, h: Float, body: Color = Th.panel, inner: Color = Th.panelIn) {
        rr(x - 6, y - 16, w + 12, h + 14, 46f, SHADOW) // heavy drop shadow
        rr(x - 7, y - 7, w + 14, h + 14, 46f, Th.outline)    // ink outline
        rr(x, y, w, h, 40f, body)           // 3D front edge
        // inner face is inset ABOVE the lip (y+14) — using y would hide the
        // lip and make raised elements look recessed
        rr(x + 14, y + 14, w - 28, h - 28, 30f, inner)
        rr(x + 20, y + h * 0.55f, w - 40, h * 0.45f - 20, 26f, Color(1f, 1f, 1f, 0.05f))
    }

    /** Tall ribbon tag for grouping a control. */
    fun ribbon(label: String, cx: Float, cy: Float, w: Float, h: Float = 110f,
               face: Color = Th.gold, lip: Color = Th.goldD) {
        // cy is the actual center of the drawn ribbon.
        rr(cx - w / 2 - 6, cy - h / 2 - 6, w + 12, h + 12, h * 0.35f, Th.outline)
        rr(cx - w / 2, cy - h / 2, w, h, h * 0.30f, lip)
        rr(cx - w / 2, cy - h / 2 + h * 0.10f, w, h * 0.9f, h * 0.30f, face)
        rr(cx - w / 2 + 12, cy + h * 0.02f, w - 24, h * 0.36f, h * 0.20f, GLOSS)
        text(label, cx, cy + h * 0.05f, h * 0.50f, Color.WHITE, maxW = w - 50f)
    }

    /** A tall card (dark outlined frame). */
    fun card(x: Float, y: Float, w: Float, h: Float, face: Color = Th.card, lip: Color = Th.cardD) {
        rr(x - 5, y - 5, w + 10, h + 10, 34f, Th.outline)
        rr(x, y, w, h, 30f, lip)
        rr(x, y + 8, w, h - 8, 30f, face)
        rr(x + 10, y + h * 0.52f, w - 20, h * 0.44f, 22f, Color(1f, 1f, 1f, 0.07f))
    }

    /** Rounded info pill (icon + value). */
    fun pill(icon: String, value: String, x: Float, y: Float, w: Float, h: Float = 84f) {
        rr(x - 5, y - 5, w + 10, h + 10, h / 2 + 5, Th.outline)
        rr(x, y, w, h, h / 2, Color(0.08f, 0.10f, 0.22f, 0.9f))
        this.icon(icon, x + h * 0.45f, y + h / 2, h * 1.02f)
        text(value, x + h * 0.95f + (w - h * 0.95f) / 2 - 8, y + h / 2, h * 0.5f, Color.WHITE, maxW = w - h - 20f)
    }

    /** Pill ON/OFF switch. Returns true if toggled this frame. */
    fun toggle(on: Boolean, x: Float, y: Float, w: Float = 170f, h: Float = 80f): Boolean {
        rr(x - 5, y - 5, w + 10, h + 10, h / 2 + 5, Th.outline)
        rr(x, y, w, h, h / 2, if (on) Th.green else Th.grayD)
        rr(x + 8, y + h * 0.5f, w - 16, h * 0.38f, h * 0.2f, GLOSS)
        val kx = if (on) x + w - h / 2 else x + h / 2
        circle(kx, y + h / 2 - 3, h * 0.44f, Color(0f, 0f, 0f, 0.25f))
        circle(kx, y + h / 2, h * 0.42f, Color.WHITE)
        text((if (on) "ON" else "OFF").l,
            if (on) x + (w - h) / 2 else x + h + (w - h) / 2, y + h / 2,
            h * 0.36f, Color.WHITE, maxW = w - h - 10f)
        // The hit area extends 20px past each side of the switch.
        if (clicked(x - 20, y - 20, w + 40, h + 40)) { onClick(); return true }
        return false
    }

    /** A visible progress track: deep dark 9-patch groove with a colored fill. */
    fun bar(x: Float, y: Float, w: Float, h: Float, t: Float, fg: Color) {
        rr(x - 4, y - 4, w + 8, h + 8, h / 2 + 4, Th.outline)
        rr(x, y, w, h, h / 2, Color(0.05f, 0.06f, 0.14f, 0.9f))
        // t at or below 0.01 draws no fill. Otherwise the fill is never narrower than h - 8, so
        // the rounded ends stay round. t above 1 is clamped.
        if (t > 0.01f) rr(x + 4, y + 4, max(h - 8, (w - 8) * t.coerceIn(0f, 1f)), h - 8, (h - 8) / 2, fg)
    }

    /** Pulsing red "new" dot. */
    fun badge(cx: Float, cy: Float, r: Float = 20f) {
        val s = 1f + sin(time * 6f) * 0.12f
        circle(cx, cy, (r + 5) * s, Th.outline)
        circle(cx, cy, r * s, Th.red)
        text("!", cx, cy + 1, r * 1.3f, Color.WHITE)
    }

    /** Elastic pop-in progress: 0→1 over 0.28 seconds, with swingOut bounce. */
    fun popScale(t: Float): Float =
        Interpolation.swingOut.apply((t / 0.28f).coerceIn(0f, 1f))

    override fun dispose() { b.dispose(); white.dispose(); roundTex.dispose() }

    companion object {
        const val DRAG = 28f // touch travel (virtual px) above this is a drag, not a tap
        val SHADOW = Color(0f, 0f, 0f, 0.30f)
        val GLOSS = Color(1f, 1f, 1f, 0.20f)

        /** Virtual width for a given screen size: at least 1080, else the width at a 1920 height. */
        fun virtualW(w: Int, h: Int): Float = max(1080f, w * 1920f / h)
    }
}
