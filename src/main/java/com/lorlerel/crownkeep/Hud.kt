/*
 * Draws the in-game overlay each frame in two passes. The first pass projects world-anchored items
 * through the perspective camera into screen pixels: pad cost labels with coin icons, boss bars,
 * damaged wall bars and the damaged castle bar. The second pass draws screen-fixed panels and
 * their texts: the coin badge, wave progress, keep health, pause button and joystick. In each pass
 * the ShapeRenderer fills shapes and is ended before the SpriteBatch writes text, so world labels
 * are gathered during the shape pass and written afterwards. Every size scales from one unit u
 * taken from the screen size, and the font sizes are recomputed on resize.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Rectangle
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Align
import kotlin.math.max
import kotlin.math.min

/** Oyun içi HUD: kale canı, dalga ilerlemesi, jeton rozeti, boss/duvar barları ve ipucu yazıları. */
class Hud {
    /**
     * Both renderers get their pixel-space projection only in resize.
     */
    val sb = SpriteBatch(); val sr = ShapeRenderer()
    var W = Gdx.graphics.width.toFloat(); var H = Gdx.graphics.height.toFloat()
    private var fSmall = 0f; private var fMid = 0f; private var fBig = 0f; private var fHuge = 0f
    private fun sizes() {
        // The unit is the smaller of 1% of height and 1/46 of width, so text fits either
        // orientation. For example, 1080x1920 portrait gives min(19.2, 23.5) = 19.2 and fMid ≈
        // 55.7, while 1920x1080 landscape gives min(10.8, 41.7) = 10.8.
        val u = min(H / 100f, W / 46f)
        fSmall = 2.1f * u; fMid = 2.9f * u; fBig = 4.4f * u; fHuge = 6.4f * u
    }
    init { sizes() }

    /**
     * Puts the origin at bottom-left with one unit per pixel, so every HUD coordinate below is a
     * screen pixel.
     */
    fun resize(nw: Int, nh: Int) {
        W = nw.toFloat(); H = nh.toFloat(); sizes()
        sb.projectionMatrix.setToOrtho2D(0f, 0f, W, H)
        // ShapeRenderer only rebuilds its combined matrix when told, unlike SpriteBatch.
        sr.projectionMatrix.setToOrtho2D(0f, 0f, W, H); sr.updateMatrices()
    }

    /**
     * align 0 centres, 1 right-aligns and any other value left-aligns. scale multiplies the font
     * size, and maxW defaults to 94% of screen width.
     */
    private fun text(f: Float, s: String, x: Float, y: Float, c: Color = Color.WHITE, align: Int = 0, scale: Float = 1f, maxW: Float = W * 0.94f) {
        val fs = f * scale; val a = when (align) { 0 -> Align.center; 1 -> Align.right; else -> Align.left }
        Fonts.draw(sb, s, x, y, fs, c, a, maxW, 1f)
    }
    /**
     * Scratch vector reused for every projection. cam.project overwrites it with screen
     * coordinates, so each use first sets it from a world position.
     */
    private val v = Vector3()
    private fun width(f: Float, s: String) = Fonts.width(s, f, 1f)

    val pauseBtn = Rectangle()

    private fun srBegin() { Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA); sr.begin(ShapeRenderer.ShapeType.Filled) }
    /**
     * Builds a rounded rectangle from a centre rect, two side strips and four corner circles. The
     * radius is clamped to half the shorter side, so r0 = h/2 gives a pill: w=10, h=4 gives r=2, a
     * 6x4 centre, zero-height strips and semicircular ends.
     */
    private fun rrect(x: Float, y: Float, w: Float, h: Float, r0: Float) {
        val r = min(r0, min(w, h) / 2f)
        sr.rect(x + r, y, w - 2 * r, h); sr.rect(x, y + r, r, h - 2 * r)
        sr.rect(x + w - r, y + r, r, h - 2 * r)
        sr.circle(x + r, y + r, r, 14); sr.circle(x + w - r, y + r, r, 14)
        sr.circle(x + r, y + h - r, r, 14); sr.circle(x + w - r, y + h - r, r, 14)
    }

    /**
     * Layers a darker disc shifted down 8% as a rim, then the gold face, then a pale highlight up
     * and left. A gold centre then covers most of the highlight, leaving a light crescent.
     */
    private fun coinIcon(x: Float, y: Float, r: Float) {
        sr.setColor(Pal.goldDark); sr.circle(x, y - r * 0.08f, r, 20)
        sr.setColor(Pal.gold); sr.circle(x, y, r * 0.92f, 20)
        sr.setColor(Color(1f, 0.93f, 0.55f, 1f)); sr.circle(x - r * 0.12f, y + r * 0.12f, r * 0.5f, 16)
        sr.setColor(Pal.gold); sr.circle(x, y, r * 0.42f, 16)
    }

    fun draw(w: World, cam: PerspectiveCamera, joy: CrownKeep.Joy) {
        Gdx.gl.glEnable(GL20.GL_BLEND); Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        val u = min(H / 100f, W / 46f)
        val topY = H - 4.5f * u
        srBegin()
        // === dünya-uzayı şeyler ===
        val labels = ArrayList<Triple<Float, Float, String>>() // x,y,text — ekran projeksiyonu sonrası yazılacak
        if (w.phase != Phase.MENU) for (p in w.pads) {
            if (!p.active || p.done) continue
            // Lifted slightly above the pad before projecting to screen pixels.
            v.set(p.pos).add(0f, 0.05f, 0f); cam.project(v)
            // Projected depth above 1 is outside the camera's depth range. Points more than 50 px
            // beyond the screen edges are also skipped.
            if (v.z > 1f || v.x < -50f || v.x > W + 50f || v.y < -50f) continue
            if (v.y > H + 50f) continue
            val icon = 1.05f * u
            // Clamped at zero so an overpaid pad never shows a negative count; cost 30 with 12
            // paid shows "18".
            val need = max(0, p.def.cost - p.paid); val ls = "$need"
            // jeton rozeti sayının sonunda sağda
            val wd = width(fMid, ls)
            // The number is centred 0.6 icon left of the pad point and the coin sits just past its
            // right end, so the pair roughly straddles the pad.
            val gx = v.x + wd / 2 + 0.4f * icon + u * 0.3f
            coinIcon(gx, v.y, icon)
            labels.add(Triple(v.x - icon * 0.6f, v.y, ls))
            // Only non-tower pads get the translated kind label, placed 2.6 u below the cost.
            if (p.def.kind != Kind.TOWER) labels.add(Triple(v.x, v.y - 2.6f * u, (if (p.def.kind == Kind.WALL) "WALL" else "UPGRADE").l))
        }
        // dev barı
        for (e in w.enemies) if (e.boss && !e.dead) {
            v.set(e.pos).add(0f, 3.4f, 0f); bar(cam, v, e.hp / e.maxHp, 7f * u, 0.9f * u, Pal.redLight)
        }
        // duvar hp
        for (wl in w.walls) if (wl.hp < wl.maxHp) {
            v.set(wl.pad.buildPos).add(0f, 2.2f, 0f); bar(cam, v, wl.hp / wl.maxHp, 5f * u, 0.7f * u, Pal.gold)
        }
        // castle hp bar — yalnızca hasar alınınca, kalenin üzerinde yeşil
        if (w.phase == Phase.PLAY && w.baseHp < w.baseMax) {
            // The bar sits 0.8 units above the top of the castle model.
            v.set(w.lay.basePos).add(0f, Models.height(w.castle.model) + 0.8f, 0f)
            bar(cam, v, w.baseHp / w.baseMax, 8f * u, 1.0f * u, Color(0.35f, 0.85f, 0.35f, 1f))
        }
        sr.end()
        // dünya metinleri
        sb.begin()
        for ((lx, ly, str) in labels) {
            // Cost labels are all digits, so any non-digit marks a kind label, which is drawn
            // smaller and in gold.
            val big = str.any { !it.isDigit() }
            text(if (big) fSmall else fMid, str, lx, ly, if (big) Pal.gold else Color.WHITE, 0)
        }
        sb.end()

        // In the menu only the world pass runs. No panel, text or pauseBtn update happens.
        if (w.phase == Phase.MENU) return

        // === HUD paneller ===
        srBegin()
        // jeton rozeti (sağ üst)
        val cs = "${w.coins}"; val cw = width(fMid, cs)
        // The width fits the count plus 6.5 u for padding and the coin at the right end.
        val rh = 4.6f * u; val rw = cw + 6.5f * u
        val rx = W - rw - 2f * u; val ry = topY - rh
        sr.setColor(Color(0.1f, 0.08f, 0.06f, 0.72f)); rrect(rx, ry, rw, rh, rh / 2)
        coinIcon(rx + rw - rh / 2, ry + rh / 2, rh * 0.36f)
        // dalga ilerleme çubuğu (üst orta)
        val pw = 17f * u; val ph = 3.2f * u
        val px = W / 2 - pw / 2; val py = topY - ph - 0.6f * u
        sr.setColor(Color(0.1f, 0.08f, 0.06f, 0.72f)); rrect(px, py, pw, ph, ph / 2)
        // Fraction of the wave killed. max(1, …) avoids dividing by zero when waveTotal is 0, and
        // outside a wave the fraction counts as finished.
        val f = if (w.waveActive) (w.waveKilled.toFloat() / max(1, w.waveTotal)).coerceIn(0f, 1f) else 1f
        sr.setColor(Color(0.9f, 0.3f, 0.25f, 1f))
        // The red fill shows what remains of the wave: 12 of 20 killed gives f = 0.6, so the fill
        // spans 40% of the inner width. It is hidden when the wave is finished or between waves.
        if (f < 1f && w.waveActive) rrect(px + u * 0.5f, py + u * 0.5f, (pw - u) * (1f - f), ph - u, (ph - u) / 2)
        // Keep HP çubuğu (sol üst)
        val hpw = 12f * u; val hph = 3.2f * u
        val hpx = 2f * u; val hpY = topY - hph - 0.6f * u
        // pause butonu (sol üst, hp çubuğunun altında)
        val pbW = 4.4f * u; val pbX = hpx; val pbY = hpY - 1.2f * u - pbW
        // The hit rectangle is refreshed every frame past the menu check, including phases where
        // the button is not drawn.
        pauseBtn.set(pbX, pbY, pbW, pbW)
        if (w.phase == Phase.PLAY) {
            sr.setColor(Color(0.1f, 0.08f, 0.06f, 0.72f)); rrect(pauseBtn.x, pauseBtn.y, pbW, pbW, pbW * 0.3f)
            sr.setColor(Color.WHITE)
            rrect(pauseBtn.x + pbW * 0.30f, pauseBtn.y + pbW * 0.26f, pbW * 0.14f, pbW * 0.48f, pbW * 0.05f)
            rrect(pauseBtn.x + pbW * 0.56f, pauseBtn.y + pbW * 0.26f, pbW * 0.14f, pbW * 0.48f, pbW * 0.05f)
        }
        sr.setColor(Color(0.1f, 0.08f, 0.06f, 0.72f)); rrect(hpx, hpY, hpw, hph, hph / 2)
        val hf = (w.baseHp / w.baseMax).coerceIn(0f, 1f)
        // The fill turns red once health is at or below 35%.
        sr.setColor(if (hf > 0.35f) Color(0.35f, 0.85f, 0.35f, 1f) else Color(0.95f, 0.3f, 0.25f, 1f))
        if (hf > 0) rrect(hpx + u * 0.5f, hpY + u * 0.5f, (hpw - u) * hf, hph - u, (hph - u) / 2)
        // sanal joystick (parlaksız, çok hafif)
        if (joy.active) {
            sr.setColor(Color(1f, 1f, 1f, 0.18f)); sr.circle(joy.ox, joy.oy, 6f * u, 40)
            sr.setColor(Color(1f, 1f, 1f, 0.55f)); sr.circle(joy.kx, joy.ky, 2.6f * u, 32)
        }
        sr.end()
        // === HUD metinleri ===
        sb.begin()
        // Align 2 falls through to left alignment, so the count starts 1.6 u inside the badge and
        // grows toward the coin.
        text(fMid, cs, rx + 1.6f * u, ry + rh / 2 + 0.1f * u, Color.WHITE, 2)
        val total = w.waves.size
        // Shows GET READY before the first wave. max(1, …) keeps the counter from reading wave 0.
        var mid = if (!w.waveActive && w.wave <= 0) "GET READY".l else "WAVE %d/%d".l.format(max(1, w.wave), total)
        // During a break before the last wave, a rounded-up countdown replaces the counter, so 0.3
        // s left reads 1.
        if (!w.waveActive && w.phase == Phase.PLAY && w.wave < total && w.breakT > 0f) mid = "NEXT WAVE %d".l.format(MathUtils.ceil(w.breakT))
        text(fSmall, mid, W / 2, py + ph / 2, Color.WHITE, 0, 1f, pw - u)
        text(fSmall, "KEEP %d".l.format(MathUtils.ceil(w.baseHp)), hpx + hpw / 2, hpY + hph / 2, Color.WHITE, 0, 1f, hpw - u)
        // harita numarası dalga ayracının altında
        text(fSmall * 0.8f, "MISSION %d".l.format(w.def.n), W / 2, py - 1.6f * u, Color(1f, 1f, 1f, 0.85f), 0, 1f)
        // ortada dalga başlık bannerı
        if (w.bannerT > 0f && w.phase == Phase.PLAY) {
            // Alpha reaches full only while bannerT is at least 1/3; bannerT 0.1 gives alpha 0.3.
            val a = min(1f, w.bannerT * 3f)
            // The title is enlarged only while bannerT is above 1.8. At 2.2, pow3In(1) = 1 gives
            // scale 1.5; at 2.0, 0.5³ = 0.125 gives ≈1.06; at 1.8 or less the scale is 1.
            val sc = Interpolation.pow3In.apply(max(0f, (w.bannerT - 1.8f) / 0.4f)) * 0.5f + 1f
            text(fHuge, w.banner, W / 2, H * 0.7f, Color(1f, 0.85f, 0.3f, a), 0, sc)
            text(fMid, w.bannerSub, W / 2, H * 0.7f - 5.5f * u, Color(1f, 1f, 1f, a))
        }
        // hiç kule kurulmadıysa görünür ipucu banner
        if (w.phase == Phase.PLAY && w.pads.none { it.everBuilt } && w.def.n <= 3) {
            val p0 = w.pads.first()
            // Compares coins with the first pad's cost to choose between the build hint and the
            // collect hint.
            val msg = if (w.coins >= p0.def.cost) "Stand on the pad to build!".l else "Collect gold from enemies".l
            // Alpha pulses between 0.5 and 1.0.
            val pu = 0.75f + MathUtils.sin(w.time * 5f) * 0.25f
            text(fMid, msg, W / 2, H * 0.2f, Color(1f, 1f, 1f, pu))
        }
        sb.end()
    }

    /**
     * Projects p in place, so callers pass the scratch vector. Points outside the depth range are
     * skipped; otherwise it draws a dark pill and an inset fill whose width is the clamped
     * fraction, with margins of 18% of the bar height.
     */
    private fun bar(cam: PerspectiveCamera, p: Vector3, frac: Float, bw: Float, bh: Float, col: Color) {
        cam.project(p)
        if (p.z > 1f) return
        sr.setColor(Color(0.1f, 0.08f, 0.06f, 0.8f)); rrect(p.x - bw / 2, p.y - bh / 2, bw, bh, bh / 2)
        sr.setColor(col)
        if (frac > 0) rrect(p.x - bw / 2 + bh * 0.18f, p.y - bh / 2 + bh * 0.18f, (bw - bh * 0.36f) * frac.coerceIn(0f, 1f), bh * 0.64f, bh * 0.32f)
    }

    /**
     * Frees both renderers; draw must not be called afterwards.
     */
    fun dispose() { sb.dispose(); sr.dispose() }
}
