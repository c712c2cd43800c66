/*
 * Draws the lobby, the in-game result and loading overlays, and every popup, all in immediate
 * mode: each frame `lobby` or `gameOverlay` calls `ui.begin`, draws, then calls `ui.end`. Nothing
 * is retained between frames except a few fields: which tab is shown, the mission strip's scroll
 * and velocity, the open popup name with its age, the toast timer, and the current `Result`.
 * Popups are drawn after the tab content, top bar and tab bar, so they sit on top. While a popup
 * is open, `ui.enabled` is false for everything underneath, so only the popup's own controls
 * respond.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.utils.Align
import java.time.LocalDate
import kotlin.math.abs

/**
 * All meta-screens drawn into the Ui overlay: lobby tabs, in-game overlay
 * (result/loading), and every popup.
 */
class Screens(private val ui: Ui, private val game: CrownKeep) {

    /**
     * Both getters read through `game` on every access rather than caching the objects at
     * construction time.
     */
    private val sfx get() = game.sfx
    private val platform get() = game.platform

    // ── Lobby state ─────────────────────────────────────────────────
    var tab = Tab.MISSIONS
    /**
     * A fractional mission index placed at screen centre: mission index i is drawn at `cx + (i -
     * stripPos) * 200`, so a value of 4.5 centres the gap between missions 5 and 6.
     */
    private var stripPos = 0f           // strip scroll position, in missions
    /**
     * Measured in missions per second. It is set while dragging and decays after release. It also
     * gates taps: strip taps are ignored while its magnitude is 3 or more.
     */
    private var stripVel = 0f
    /**
     * When non-null, `gameOverlay` draws the win or lose panel. The panels advance this object's
     * `t` and `shown` fields every frame and may set `doubled`/`adUsed`.
     */
    var result: Result? = null
    /**
     * Reset to 0 by `open`; it drives the dim fade-in and `ui.popScale` for the popup frame.
     */
    private var popT = 0f               // popup age
    /**
     * Index of the upgrade row bought most recently, or -1 for none. The row flashes while
     * `upFlashT` counts down from 0.5 s.
     */
    private var upFlash = -1
    private var upFlashT = 0f
    // ── Popup ───────────────────────────────────────────────────────
    private var popup: String? = null   // "daily", "notify", "pause"
    /**
     * Only the "pause" popup counts as paused, but any popup makes the overlay modal.
     */
    val paused: Boolean get() = popup == "pause"
    val modal: Boolean get() = popup != null

    // ── Toast ───────────────────────────────────────────────────────
    private var toastMsg = ""
    /**
     * Seconds left on screen; the toast draws while this is above zero.
     */
    private var toastT = 0f

    /**
     * Each call replaces the current message and restarts the 2.2 s timer, so a second toast
     * overwrites the first rather than queueing behind it.
     */
    fun toast(s: String) { toastMsg = s; toastT = 2.2f }
    /**
     * Resetting `popT` replays the popup's grow and fade intro. `ui.cancelTouch` is called at the
     * moment the popup appears.
     */
    fun open(p: String) { popup = p; popT = 0f; ui.cancelTouch() }
    /**
     * `popT` is not reset here; `open` resets it on the next popup.
     */
    fun close() { popup = null }

    /**
     * Returns to the missions tab, centres the strip on the selected mission, and clears any
     * result. It then offers the daily or notify popup.
     */
    fun enterLobby() {
        tab = Tab.MISSIONS
        // Converts the 1-based mission number to a strip index and clamps it to the strip's scroll
        // range. For example, `selected` 1 gives index 0, which clamps to 2; `selected` 12 gives
        // 11.
        stripPos = (Save.selected - 1).toFloat().coerceIn(2f, 27f)
        stripVel = 0f
        result = null
        // Pause only makes sense in game. A daily or notify popup that is already open is kept.
        if (popup == "pause") popup = null
        // Runs after the pause popup is dropped, because `checkPopups` does nothing while any
        // popup is open.
        checkPopups()
    }

    /** Daily reward / notification asks via popups (priority: daily > notify). */
    fun checkPopups() {
        // Never replaces a popup that is already showing.
        if (popup != null) return
        // Local calendar date as an ISO string. It is compared with `Save.dailyPopupDate`, so the
        // automatic daily popup opens at most once per day unless the debug flag forces it.
        val today = LocalDate.now().toString()
        if (Debug.on("daily") || (Meta.dailyReady() && Save.dailyPopupDate != today)) {
            // The date is stored and flushed before the popup opens, so closing it without
            // claiming does not make it reappear the same day.
            Save.dailyPopupDate = today; Save.flush()
            open("daily")
        } else if (Save.wins >= 1 && !Save.notifyAsked) {
            open("notify")
        }
    }

    // ── Lobby render ────────────────────────────────────────────────
    fun lobby(dt: Float) {
        // Timers advance before drawing. `toastT` is allowed to go negative, and `drawToast`
        // treats that as hidden.
        ui.time += dt; popT += dt; toastT -= dt
        upFlashT -= dt
        ui.begin()
        // Background controls take input only when no popup is open. `popups` turns input back on
        // for its own controls.
        ui.enabled = popup == null
        // Soft sky overlay: top / bottom vignette.
        for (i in 0 until 12) ui.rect(0f, i * 40f, ui.W, 40f, Color(0.02f, 0.03f, 0.10f, (1f - i / 12f) * 0.34f))
        // The same gradient from the top edge downward, using eight 30-unit bands starting at 0.22
        // alpha.
        for (i in 0 until 8) ui.rect(0f, ui.H - (i + 1) * 30f, ui.W, 30f, Color(0.02f, 0.03f, 0.10f, (1f - i / 8f) * 0.22f))

        // Exactly one tab body draws per frame. The top bar and tab bar come after it, so they
        // overlap the content.
        when (tab) {
            Tab.MISSIONS -> home(dt)
            Tab.UPGRADES -> upgrades()
            Tab.SHOP -> shop()
            Tab.SETTINGS -> settings()
        }
        topBar()
        tabs()
        // Popups and the toast are drawn last so the dim layer covers the bars as well.
        popups()
        drawToast()
        // Restores input for whatever draws through `ui` next.
        ui.enabled = true
        ui.end()
    }

    // ── Top bar: stars (progress) + gems (wallet) ───────────────────
    private fun topBar() {
        // The bottom edge of both pills, 150 units below the top of the screen.
        val y = ui.H - 150f
        // stars pill
        ui.pill("star", "${Save.totalStars}/90", 36f, y, 270f)
        // gems pill with +
        val pw = 300f
        ui.pill("gem", fmt(Save.gems), ui.W - 36f - pw, y, pw)
        // Places the plus button's centre 40 units inside the gem pill's right edge, at `ui.W -
        // 36`. It rises 42 units above the pill's base.
        val bx = ui.W - 36f - 40f
        val by = y + 42f
        ui.circle(bx, by, 34f, Th.outline); ui.circle(bx, by, 29f, Th.green)
        ui.icon("plus", bx, by, 34f)
        // The 100×100 hit box is larger than the 68-unit circle, which makes the target easier to
        // tap.
        if (ui.clicked(bx - 50f, by - 50f, 100f, 100f)) { ui.onClick(); tab = Tab.SHOP }
    }

    // ── Bottom tabs ─────────────────────────────────────────────────
    private fun tabs() {
        val h = 200f
        val n = Tab.entries.size
        val y = 0f
        // All tabs share the width equally, so adding a `Tab` entry narrows every tab.
        val w = ui.W / n
        // Backing bar: dark plate band the tabs flush onto, gold top seam.
        ui.rect(0f, y, ui.W, h, Color(0.07f, 0.09f, 0.20f, 0.96f))
        ui.rect(0f, y + h - 8f, ui.W, 8f, Th.goldD)
        ui.rect(0f, y + h - 4f, ui.W, 4f, Th.gold)
        for ((i, t) in Tab.entries.withIndex()) {
            val cx = i * w; val sel = t == tab
            // Selected tab: raised gold button, flush to top of the bar.
            if (sel) {
                // Layered rounded rects: the outline, then the dark lip, then the gold face 10
                // units higher so the lip shows beneath it, then a gloss strip across the upper
                // part.
                ui.rr(cx + 10f, y + 14f, w - 20f, h + 6f, 34f, Th.outline)
                ui.rr(cx + 16f, y + 20f, w - 32f, h - 6f, 30f, Th.goldD)
                ui.rr(cx + 16f, y + 30f, w - 32f, h - 16f, 30f, Th.gold)
                ui.rr(cx + 26f, y + 30f + (h - 16f) * 0.5f, w - 52f, (h - 16f) * 0.42f, 22f, Ui.GLOSS)
            }
            // Selected tab: bigger icon that bobs.
            val bob = if (sel) MathUtils.sin(ui.time * 4f) * 4f else 0f
            ui.icon(t.icon, cx + w / 2f, y + (if (sel) 128f else 118f) + bob, if (sel) 92f else 74f,
                if (sel) Color.WHITE else Color(1f, 1f, 1f, 0.72f))
            ui.text(t.title.l, cx + w / 2f, y + (if (sel) 52f else 48f), if (sel) 36f else 32f,
                if (sel) Color.WHITE else Th.textDim, maxW = w - 20f)
            // Badges: upgrade-affordable / chest or daily ready
            val badge = when (t) {
                // The dot appears if any upgrade is both below its maximum and affordable with
                // current gems.
                Tab.UPGRADES -> Meta.UPGRADES.indices.any { !Meta.upMaxed(it) && Save.gems >= Meta.upCost(it) }
                Tab.SHOP -> Meta.chestReady() || Meta.dailyReady()
                else -> false
            }
            // The badge is hidden on the tab the player is already viewing.
            if (badge && !sel) ui.badge(cx + w / 2f + 44f, y + 150f, 17f)
            // Tapping the current tab does nothing, including the click sound.
            if (ui.clicked(cx, y, w, h) && tab != t) { ui.onClick(); tab = t }
        }
    }

    // ── HOME: illustrated crown + PLAY + mission strip ──────────────
    private fun home(dt: Float) {
        // Crowned logo floating in the sky band
        val bob = MathUtils.sin(ui.time * 1.6f) * 6f
        // The logo drifts ±6 units vertically, and the crown and tagline offsets are measured from
        // this moving baseline.
        val ly = ui.H - 290f + bob
        ui.icon("crown", ui.W / 2f, ly + 115f, 120f)
        Fonts.logo(ui.b, "CROWN KEEP", ui.W / 2f, ly, 150f)
        ui.text("BUILD & DEFEND".l, ui.W / 2f, ly - 125f, 50f, Th.cream)

        val circleY = 800f
        // Left round button: Daily
        roundButton("gift", "DAILY".l, 110f, circleY, Meta.dailyReady()) { open("daily") }
        // Right round button: Chest
        val chestLabel = if (Meta.chestReady()) "OPEN!".l
                         else clock(Save.chestAt - System.currentTimeMillis())
        // This button only switches to the shop tab; the chest itself is opened from the shop
        // card.
        roundButton("chest", chestLabel, ui.W - 110f, circleY, Meta.chestReady()) { tab = Tab.SHOP }

        missionStrip(dt)

        // BIG PLAY button
        val n = Save.selected
        // PLAY always launches `Save.selected`, which is the mission chosen on the strip.
        if (ui.button("PLAY".l, ui.W / 2f - 620f / 2f, 225f, 620f, 170f,
            Th.green, Th.greenD, 78f, sub = String.format("MISSION %d".l, n), pulse = true)) {
            game.playMission(n)
        }
    }

    /**
     * While the badge is on, the scale pulses by ±5%, and it drops to 0.92 while pressed. The hit
     * box extends 40 units below the circle to cover the label.
     */
    private fun roundButton(icon: String, label: String, cx: Float, cy: Float, badge: Boolean, act: () -> Unit) {
        val r = 72f; val pr = ui.pressed(cx - r, cy - r, r * 2, r * 2)
        val s = if (pr) 0.92f else 1f + (if (badge) MathUtils.sin(ui.time * 5f) * 0.05f else 0f)
        ui.circle(cx, cy - 8f, (r + 8f) * s, Ui.SHADOW)
        ui.circle(cx, cy, (r + 7f) * s, Th.outline)
        ui.circle(cx, cy, r * s, Th.navy2); ui.circle(cx, cy + 4f, (r - 8f) * s, Th.blue)
        ui.icon(icon, cx, cy + 6f, 100f * s)
        ui.text(label, cx, cy - r - 12f, 34f, Color.WHITE, maxW = 220f)
        if (badge) ui.badge(cx + r * 0.7f, cy + r * 0.7f)
        if (ui.clicked(cx - r, cy - r - 40f, r * 2, r * 2 + 40f)) { ui.onClick(); act() }
    }

    // ── Horizontal draggable mission strip ──────────────────────────
    private fun missionStrip(dt: Float) {
        val x = 24f; val w = ui.W - 48f
        val y = 430f; val h = 200f
        ui.rr(x - 5f, y - 5f, w + 10f, h + 10f, 50f, Color(Th.outline.r, Th.outline.g, Th.outline.b, 0.8f))
        ui.rr(x, y, w, h, 46f, Color(0.10f, 0.13f, 0.30f, 0.62f))
        ui.rr(x + 10f, y + h * 0.5f, w - 20f, h * 0.45f, 36f, Color(1f, 1f, 1f, 0.05f))

        val spacing = 200f
        // Uses the Y position where the touch began. A drag that starts outside the strip and
        // slides into it therefore does not scroll it.
        val inStrip = y <= ui.pressY && ui.pressY <= y + h
        if (ui.down && inStrip && ui.enabled) {
            // Converts the frame's horizontal drag from world units to missions: a 100-unit drag
            // moves 0.5 mission. Subtracting means dragging right brings earlier missions into
            // view.
            val d = ui.dragDX / spacing
            stripPos -= d
            // Velocity is derived from the last frame's movement. For example, d = 0.1 over dt =
            // 0.016 gives -6.25 missions/s. A zero `dt` yields 0 instead of dividing by zero.
            stripVel = if (dt > 0f) -d / dt else 0f
        } else {
            stripPos += stripVel * dt
            // Friction multiplies velocity by `1 - 4·dt` each frame; for example, dt 0.016 gives
            // ×0.936. The cap at 1 stops the factor from turning negative on frames longer than
            // 0.25 s; such frames halt the strip instead.
            stripVel *= (1f - (dt * 4f).coerceAtMost(1f))
        }
        // Clamped after both branches. The velocity is left as it is, but the position stays
        // pinned at the end stop.
        stripPos = stripPos.coerceIn(2f, 27f)

        val cx = ui.W / 2f
        val cy = y + h * 0.58f
        // The batch is flushed before scissoring starts so earlier geometry is not clipped. The
        // flush at the end pushes the strip's own geometry through while the scissor is still on.
        ui.b.flush()
        // Ratio from virtual units to screen pixels. It comes from the width and is applied to
        // both axes.
        val sx = Gdx.graphics.width / ui.W
        Gdx.gl.glEnable(GL20.GL_SCISSOR_TEST)
        // The clip is the strip panel inset 8 units on each side, so nodes slide under its rounded
        // ends.
        Gdx.gl.glScissor(((x + 8f) * sx).toInt(), (y * sx).toInt(), ((w - 16f) * sx).toInt(), (h * sx).toInt())

        // Dashed path behind
        for (i in 0 until 29) {
            val ox = (i - stripPos) * spacing + cx
            // Culls segments more than one spacing off screen.
            if (ox < -spacing || ox > ui.W + spacing) continue
            for (j in 1..4) {
                val dx = ox + j * spacing / 5f
                ui.circle(dx, cy, 7f, if (i + 1 < Save.unlocked) Th.gold else Color(1f, 1f, 1f, 0.3f))
            }
        }
        for (i in 0 until Missions.COUNT) {
            val ox = cx + (i - stripPos) * spacing
            if (ox < -100f || ox > ui.W + 100f) continue
            // A mission counts as locked when its number exceeds `Save.unlocked`. The selected
            // mission is drawn larger and bobs.
            val n = i + 1; val locked = n > Save.unlocked; val sel = n == Save.selected
            val st = Save.stars[i]
            val r = if (sel) 60f else 52f
            val bob = if (sel) MathUtils.sin(ui.time * 4f) * 5f else 0f
            val yy = cy + bob
            if (sel) {
                // Selected mission halo + slowly spinning rays.
                ui.icon("glow", ox, yy, r * 3.4f, Color(1f, 0.85f, 0.30f, 0.55f))
                ui.icon("rays", ox, yy, r * 3.2f, Color(1f, 0.9f, 0.5f, 0.18f), ui.time * 20f)
            }
            // Medal node: shadow → outline ring → layered face.
            ui.circle(ox, yy - 6f, r + 8f, Ui.SHADOW)
            ui.circle(ox, yy, r + 7f, Th.outline)
            // Colour rules: locked missions are gray, missions with at least one star are gold,
            // and all others are blue.
            val face = if (locked) Th.grayD else if (st > 0) Th.goldD else Th.blue
            val hilite = if (locked) Th.gray else if (st > 0) Th.gold else Th.blueL
            ui.circle(ox, yy, r, face); ui.circle(ox, yy + 5f, r - 7f, hilite)
            // Gloss shine crescent on each medal.
            ui.icon("glow", ox - r * 0.25f, yy + r * 0.3f, r * 0.9f, Color(1f, 1f, 1f, 0.25f))
            if (locked) ui.icon("lock", ox, yy, r * 1.05f)
            else ui.text("$n", ox, yy + 3f, if (n >= 10) 50f else 56f, Color.WHITE)
            // Stars gained
            if (!locked) {
                for (s in 0 until 3) {
                    val stx = ox + (s - 1) * 36f
                    // The middle star sits 6 units lower than the outer two, forming a shallow
                    // arc. Star s is filled when s is less than the stars earned.
                    val sty = y + 32f + (if (s == 1) 0f else 6f)
                    ui.icon(if (s < st) "star" else "star_e", stx, sty, 42f)
                }
            }
            // Each hit column spans the full strip height and the node's width. Taps are ignored
            // while the strip still moves at 3 missions/s or more, so releasing a fling does not
            // select a mission.
            if (ui.clicked(ox - r, y, r * 2, h) && abs(stripVel) < 3f) {
                ui.onClick()
                // The toast names the mission that is currently the furthest unlocked.
                if (locked) toast(String.format("Complete mission %d first".l, Save.unlocked))
                else { Save.selected = n; Save.flush() }
            }
        }
        ui.b.flush()
        Gdx.gl.glDisable(GL20.GL_SCISSOR_TEST)
    }

    // ── UPGRADES tab ────────────────────────────────────────────────
    private fun upgrades() {
        val top = ui.H - 250f
        ui.ribbon("UPGRADES".l, ui.W / 2f, top, 600f)
        val listTop = top - 90f; val listBot = 230f
        val avail = listTop - listBot
        val gap = 22f
        // Splits the list height among the rows after subtracting the gaps, capped at 240. For
        // example, 1200 units of space and 5 upgrades give (1200 − 88) / 5 = 222.4 per row.
        val h = minOf(240f, (avail - gap * (Meta.UPGRADES.size - 1)) / Meta.UPGRADES.size)
        val w = ui.W - 80f
        for ((i, u) in Meta.UPGRADES.withIndex()) {
            // Rows stack downward from `listTop`; row i's bottom lies (i+1) heights and i gaps
            // below it.
            val y = listTop - (i + 1) * h - i * gap
            val x = 40f
            // Flash strength falls linearly from 1 to 0 over the 0.5 s after a purchase, and only
            // on the bought row.
            val flash = if (upFlash == i && upFlashT > 0f) upFlashT / 0.5f else 0f
            ui.card(x, y, w, h)
            // Level-up flash: golden wash.
            if (flash > 0f) {
                ui.rr(x, y, w, h, 30f, Color(1f, 0.90f, 0.4f, flash * 0.45f))
            }
            ui.circle(x + 20f + h * 0.35f, y + h / 2f + 4f, h * 0.35f + 5f, Th.outline)
            ui.circle(x + 20f + h * 0.35f, y + h / 2f + 4f, h * 0.35f, Th.navy2)
            ui.icon(u.icon, x + 20f + h * 0.35f, y + h / 2f + 6f, h * 0.7f * 0.78f)
            val tx = x + 40f + h * 0.7f
            // Title + level
            val lvl = Save.up[i]
            // `ui.text` returns the drawn width, which is used to place the level label just after
            // the title.
            val tw = ui.text(u.title.l, tx, y + h * 0.74f, 44f, Color.WHITE, Align.left, w - h * 0.7f - 440f)
            ui.text(String.format("LV %d".l, lvl), tx + tw + 18f, y + h * 0.74f, 30f, Th.goldL, Align.left, 120f)
            // Current effect when maxed, else next effect
            val cur = Meta.upShown(i, lvl)
            // A maxed upgrade shows its current effect; otherwise the row previews the next
            // level's value.
            val desc = if (Meta.upMaxed(i)) String.format(u.fmt.l, cur)
                       else String.format(u.fmt.l, Meta.upShown(i, lvl + 1))
            ui.text(desc, tx, y + h * 0.47f, 32f,
                if (Meta.upMaxed(i)) Th.goldL else Th.cream, Align.left, w - h * 0.7f - 360f)
            // Level pips
            val pipW = minOf(36f, (w - h * 0.7f - 380f) / u.max - 6f)
            for (p in 0 until u.max) {
                val px2 = tx + p * (pipW + 6f)
                ui.rr(px2 - 3f, y + h * 0.16f - 3f, pipW + 6f, 30f, 10f, Th.outline)
                ui.rr(px2, y + h * 0.16f, pipW, 24f, 8f, if (p < lvl) Th.gold else Color(0.10f, 0.12f, 0.28f, 1f))
            }
            // Upgrade button
            val bw = 250f; val bh = minOf(130f, h * 0.62f)
            val bx = x + w - bw - 24f; val by = y + h / 2f - bh / 2f
            if (Meta.upMaxed(i)) {
                ui.drawButton(bx, by, bw, bh, Th.gold, Th.goldD, false)
                ui.text("MAX".l, bx + bw / 2f, by + bh * 0.55f, 50f)
            } else {
                val cost = Meta.upCost(i)
                val afford = Save.gems >= cost
                // The button stays tappable even when unaffordable, so the tap can explain why
                // with a toast. The gray wash below only shows the state visually.
                if (ui.button(fmt(cost), bx, by, bw, bh, Th.green, Th.greenD, 50f, "gem", 64f, enabled = true)) {
                    if (afford) {
                        // Gems are deducted and the level raised, then saved, before the sound and
                        // flash start.
                        Save.gems -= cost; Save.up[i]++; Save.flush()
                        sfx.play("upgrade", 0.9f)
                        upFlash = i; upFlashT = 0.5f
                        platform.logEvent("upgrade_buy", mapOf("upgrade" to u.key, "level" to Save.up[i], "cost" to cost))
                    } else { toast("NOT ENOUGH GEMS".l); tab = if (Save.gems < 5) Tab.SHOP else tab }
                }
                // Drawn after the button so the wash covers it.
                if (!afford) ui.rr(bx, by, bw, bh, 30f, Color(0.2f, 0.2f, 0.25f, 0.45f))
            }
        }
    }

    // ── SHOP tab ────────────────────────────────────────────────────
    private fun shop() {
        val top = ui.H - 250f
        ui.ribbon("SHOP".l, ui.W / 2f, top, 520f)
        val x = 40f; val w = ui.W - 80f
        // The three cards share one height: the space under the ribbon, minus the bottom area and
        // two 30-unit gaps, divided by 3, capped at 330.
        val h = minOf(330f, (top - 90f - 230f - 60f) / 3f)
        var y = top - 90f - h

        // ── Free Chest card ──
        ui.card(x, y, w, h)
        ui.icon("chest", x + 30f + h * 0.38f, y + h / 2f + 4f, h * 0.72f)
        val tx = x + 30f + h * 0.76f + 30f
        ui.text("FREE CHEST".l, tx, y + h * 0.72f, 48f, Color.WHITE, Align.left, w - h - 330f)
        ui.text("Every 6 hours".l, tx, y + h * 0.46f, 32f, Th.cream, Align.left, w - h - 330f)
        // `by` is reassigned for each later card so the action buttons stay vertically centred on
        // their cards.
        val bw = 270f; val bh = 130f; val bx = x + w - bw - 26f; var by = y + h / 2f - bh / 2f
        if (Meta.chestReady()) {
            if (ui.button("OPEN".l, bx, by, bw, bh, Th.green, Th.greenD, 54f, pulse = true)) {
                val g = Meta.openChest(); sfx.play("upgrade", 0.9f)
                toast(String.format("+%d GEMS".l, g))
            }
        } else {
            ui.rr(bx, by + 10f, bw, bh - 20f, 40f, Color(0.06f, 0.08f, 0.20f, 0.8f))
            ui.icon("clock", bx + 50f, by + bh / 2f, 58f)
            ui.text(clock(Save.chestAt - System.currentTimeMillis()), bx + 50f + (bw - 50f) / 2f, by + bh / 2f, 40f, Color.WHITE, maxW = bw - 110f)
        }

        // ── Free Gems card (watch video, daily-capped) ──
        y -= h + 30f
        by = y + h / 2f - bh / 2f
        // Called before the count is read, and again inside the reward callback, because that
        // callback may run later.
        Meta.adGemsCheckDay()
        ui.card(x, y, w, h, Th.purple, Th.purpleD)
        ui.icon("gem", x + 30f + h * 0.38f, y + h / 2f + 4f, h * 0.66f)
        ui.text("FREE GEMS".l, tx, y + h * 0.72f, 48f, Color.WHITE, Align.left, w - h - 330f)
        ui.text(String.format("%d left today".l, Save.adGemsLeft), tx, y + h * 0.46f, 32f, Th.cream, Align.left, w - h - 330f)
        // The button is disabled when the day's allowance is used up or no rewarded ad is ready.
        val canFree = Save.adGemsLeft > 0 && platform.rewardedReady()
        if (ui.button("+10", bx, by, bw, bh, Th.green, Th.greenD, 54f, "video", 70f, enabled = canFree)) {
            // Gems are granted only inside the callback handed to `game.rewarded`.
            game.rewarded("shop_gems") {
                Meta.adGemsCheckDay(); Save.adGemsLeft--; Save.gems += Meta.AD_GEMS; Save.flush()
                sfx.play("upgrade", 0.9f); toast(String.format("+%d GEMS".l, Meta.AD_GEMS))
            }
        }

        // ── Daily reward card (opens the day-grid popup) ──
        y -= h + 30f
        by = y + h / 2f - bh / 2f
        ui.card(x, y, w, h, Th.card, Th.cardD)
        ui.text("DAILY REWARD".l, x + 36f, y + h * 0.8f, 44f, Color.WHITE, Align.left, w * 0.55f)
        // 7 reward pips along the card
        val day = Meta.dailyDay(); val rdy = Meta.dailyReady()
        val pipW = minOf(92f, (w - bw - 90f) / 7f - 8f)
        for (d in 1..7) {
            val dx = x + 36f + (d - 1) * (pipW + 8f); val dy = y + h * 0.2f
            // `got` covers earlier days, plus today if it is already claimed. `today` marks the
            // day that can be claimed right now.
            val got = d < day || (d == day && !rdy); val today = d == day && rdy
            ui.rr(dx - 3f, dy - 3f, pipW + 6f, pipW * 1.3f + 6f, 18f, Th.outline)
            ui.rr(dx, dy, pipW, pipW * 1.3f, 16f, if (today) Th.gold else if (got) Th.greenD else Th.navy2)
            ui.icon(if (d == 7) "chest" else "gem", dx + pipW / 2f, dy + pipW * 0.78f, pipW * 0.7f)
            ui.text("${Meta.DAILY[d - 1]}", dx + pipW / 2f, dy + pipW * 0.26f, 28f, Color.WHITE, maxW = pipW - 6f)
            if (got) ui.icon("check", dx + pipW / 2f, dy + pipW * 0.65f, pipW * 0.6f, Th.goldL)
        }
        if (rdy) {
            // Claiming from the shop opens the daily popup rather than claiming directly, so the
            // popup's claim path is the only one.
            if (ui.button("CLAIM".l, bx, by, bw, bh, Th.green, Th.greenD, 50f, pulse = true)) open("daily")
        } else {
            ui.rr(bx, by + 10f, bw, bh - 20f, 40f, Color(0.06f, 0.08f, 0.20f, 0.8f))
            ui.icon("clock", bx + 50f, by + bh / 2f, 58f)
            ui.text(clock(Meta.dailyReadyAt() - System.currentTimeMillis()), bx + 50f + (bw - 50f) / 2f, by + bh / 2f, 40f, Color.WHITE, maxW = bw - 110f)
        }
    }

    // ── SETTINGS tab ────────────────────────────────────────────────
    private fun settings() {
        val top = ui.H - 250f
        ui.ribbon("SETTINGS".l, ui.W / 2f, top, 600f)
        var y = top - 105f
        val x = 60f; val w = ui.W - 120f

        // A local function that captures the `var y` and lowers it by 152 per call. Rows therefore
        // stack in the order they are called.
        fun row(icon: String, label: String, on: Boolean, set: (Boolean) -> Unit) {
            val h = 124f
            ui.card(x, y - h, w, h)
            val cy = y - h / 2f + 4f
            ui.icon(icon, x + 70f, cy, 72f)
            ui.text(label, x + 130f, cy, 44f, Color.WHITE, Align.left, w - 380f)
            // `toggle` reports a tap, and the setter receives the flipped value.
            if (ui.toggle(on, x + w - 205f, cy - 38f, 170f, 76f)) set(!on)
            y -= h + 28f
        }
        row("music", "MUSIC".l, Save.musicOn) { Save.musicOn = it; sfx.musicOn = it; Save.flush() }
        row("sound", "SOUND".l, Save.soundOn) { Save.soundOn = it; sfx.soundOn = it; Save.flush() }
        // Turning vibration on gives a 40 ms buzz as a preview.
        row("vibrate", "VIBRATION".l, Save.vibrationOn) { Save.vibrationOn = it; Save.flush(); if (it) Gdx.input.vibrate(40) }

        // Language picker (2-column grid)
        val lh = 370f
        ui.card(x, y - lh, w, lh)
        ui.icon("globe", x + 70f, y - 64f, 72f)
        ui.text("LANGUAGE".l, x + 130f, y - 64f, 44f, Color.WHITE, Align.left, w - 200f)
        val bw = (w - 90f) / 2f; val bh = 100f
        for ((i, code) in Lang.CODES.withIndex()) {
            // Two columns: `i % 2` picks the column and `i / 2` the row, with rows descending from
            // the label.
            val lx = x + 30f + (i % 2) * (bw + 30f)
            val ly = y - 140f - bh - (i / 2) * (bh + 26f)
            val sel = Lang.code == code
            val pr = ui.pressed(lx, ly, bw, bh)
            ui.drawButton(lx, ly, bw, bh, if (sel) Th.gold else Th.blue,
                if (sel) Th.goldD else Th.navy2, pr)
            // Falls back to the raw code when no display name is mapped. The label shifts down 5
            // units while pressed.
            Fonts.draw(ui.b, Lang.NAMES[code] ?: code, lx + bw / 2f, ly + bh * 0.55f + (if (pr) -5f else 0f),
                38f, Color.WHITE, Align.center, bw - 30f, Fonts.k, true)
            // `setLanguage` is called only for a language other than the current one.
            if (ui.clicked(lx, ly, bw, bh) && !sel) { ui.onClick(); game.setLanguage(code) }
        }
        y -= lh + 50f

        // Privacy policy + privacy choices
        if (ui.button("PRIVACY POLICY".l, ui.W / 2f - 600f / 2f, y - 125f, 600f, 125f,
            Th.blue, Th.navy2, 40f, "shield", 60f)) { platform.openPrivacy() }
        // Drawn only when the platform requires privacy choices; it sits one button below the
        // policy button.
        if (platform.privacyOptionsRequired() && ui.button("PRIVACY CHOICES".l, ui.W / 2f - 600f / 2f, y - 280f, 600f, 125f,
            Th.blue, Th.navy2, 40f, "shield", 60f)) { platform.showPrivacyOptions() }
        ui.text("v${BuildConfig.VERSION_NAME}", ui.W / 2f, 245f, 30f, Th.textDim)
    }

    // ── Popups ──────────────────────────────────────────────────────
    private fun popups() {
        // With no popup open, nothing is dimmed and no taps are swallowed.
        val p = popup ?: return
        ui.enabled = true
        // The dim layer reaches full 0.62 alpha after 0.2 s, once `popT * 5` hits 1.
        ui.rect(0f, 0f, ui.W, ui.H, Color(0f, 0f, 0f, 0.62f * (popT * 5f).coerceAtMost(1f)))
        when (p) {
            "daily" -> dailyPopup()
            "notify" -> notifyPopup()
            "pause" -> pausePopup()
        }
        // Runs after the popup's own buttons have checked for taps, so only taps left unhandled
        // are consumed.
        ui.clickedAnywhere()   // eat taps behind the modal
    }

    // Helper: centered popup panel with title ribbon; body gets the panel's bounds.
    private fun frame(w: Float, h: Float, title: String, titleFace: Color = Th.gold, titleLip: Color = Th.goldD, body: (x: Float, y: Float, w: Float, h: Float) -> Unit) {
        // While the pop-in scale is below 0.98, only the empty scaled panel is drawn, and the
        // popup's buttons are not drawn or tested.
        val s = ui.popScale(popT)
        val x = ui.W / 2f - w * s / 2f
        val y = ui.H / 2f - h * s / 2f
        if (s < 0.98f) { ui.panel(x, y, w * s, h * s); return }
        ui.panel(ui.W / 2f - w / 2f, ui.H / 2f - h / 2f, w, h)
        ui.ribbon(title, ui.W / 2f, ui.H / 2f + h / 2f + 10f, minOf(w - 80f, 640f), 118f, titleFace, titleLip)
        body(ui.W / 2f - w / 2f, ui.H / 2f - h / 2f, w, h)
    }

    /**
     * Round red close button; its hit box extends 10 units past the circle on every side.
     */
    private fun closeX(x: Float, y: Float) {
        val r = 44f
        val pr = ui.pressed(x - r, y - r, r * 2, r * 2)
        ui.circle(x, y, r + 6f, Th.outline); ui.circle(x, y, r * (if (pr) 0.90f else 1f), Th.red)
        ui.icon("close", x, y, 44f)
        if (ui.clicked(x - r - 10f, y - r - 10f, (r + 10f) * 2, (r + 10f) * 2)) { ui.onClick(); close() }
    }

    // ── Daily reward popup (7-day grid) ─────────────────────────────
    private fun dailyPopup() = frame(960f, 1240f, "DAILY REWARD".l) { x, y, w, h ->
        closeX(x + w - 20f, y + h - 20f)
        val day = Meta.dailyDay(); val ready = Meta.dailyReady()
        ui.text(if (ready) "Come back every day for bigger rewards!".l
                else String.format("Next reward in %s".l, clock(Meta.dailyReadyAt() - System.currentTimeMillis())),
            x + w / 2f, y + h - 110f, 34f, Th.cream, maxW = w - 120f)
        val cw = 262f; val ch = 250f; val gap = 20f
        // Centres three 262-wide columns with two 20-unit gaps, for 826 units in total, inside the
        // panel.
        val gx = x + (w - (cw * 3 + 40f)) / 2f
        for (d in 1..7) {
            val col = (d - 1) % 3; val row = (d - 1) / 3
            // Day 7 starts at the left edge and spans the whole row. For example, day 5 maps to
            // column 1, row 1.
            val rx = if (d == 7) gx else gx + col * (cw + gap)
            val ry = y + h - 180f - ch - row * (ch + gap)
            val rw = if (d == 7) cw * 3 + 40f else cw
            val got = d < day || (d == day && !ready); val today = d == day && ready
            // The glow's alpha pulses between 0.3 and 0.7 behind the claimable day.
            if (today) ui.icon("glow", rx + rw / 2f, ry + ch / 2f, rw * 1.2f, Color(1f, 0.9f, 0.4f, 0.5f + MathUtils.sin(ui.time * 5f) * 0.2f))
            ui.card(rx, ry, rw, ch, if (today) Th.gold else if (got) Th.greenD else Th.card,
                if (today) Th.goldD else if (got) Pal.c(0x1E5E26) else Th.cardD)
            ui.text(String.format("DAY %d".l, d), rx + rw / 2f, ry + ch - 40f, 36f, Color.WHITE, maxW = rw - 20f)
            if (d == 7) {
                ui.icon("chest", rx + rw / 2f - 150f, ry + ch * 0.42f, 150f)
                ui.icon("gem", rx + rw / 2f + 40f, ry + ch * 0.42f, 110f)
                ui.text("+${Meta.DAILY[d - 1]}", rx + rw / 2f + 170f, ry + ch * 0.42f, 64f, Color.WHITE)
            } else {
                ui.icon("gem", rx + rw / 2f, ry + ch * 0.5f, 100f)
                ui.text("+${Meta.DAILY[d - 1]}", rx + rw / 2f, ry + 40f, 50f, Color.WHITE)
            }
            if (got) { ui.rr(rx, ry, rw, ch, 30f, Color(0f, 0f, 0f, 0.3f)); ui.icon("check", rx + rw / 2f, ry + ch * 0.5f, 120f, Th.goldL) }
        }
        // Claim / OK
        val bw = 520f; val bh = 150f
        if (ready) {
            if (ui.button("CLAIM".l, x + w / 2f - bw / 2f, y + 50f, bw, bh, Th.green, Th.greenD, 64f, pulse = true)) {
                // `claimDaily` returns the gems granted. The analytics event reads
                // `Save.dailyStreak` after the claim.
                val g = Meta.claimDaily(); sfx.play("upgrade", 0.9f)
                toast(String.format("+%d GEMS".l, g))
                close()
                platform.logEvent("daily_claim", mapOf("day" to Save.dailyStreak, "gems" to g))
                // The popup is cleared first, so `checkPopups` is free to open the notify popup
                // next.
                checkPopups()   // chain → notify if needed
            }
        } else {
            if (ui.button("OK".l, x + w / 2f - bw / 2f, y + 50f, bw, bh, Th.blue, Th.navy2, 60f)) { close(); checkPopups() }
        }
    }

    // ── Notification opt-in popup ───────────────────────────────────
    private fun notifyPopup() = frame(900f, 720f, "REMINDERS".l, Th.blue, Th.navy2) { x, y, w, h ->
        ui.icon("gift", x + w / 2f, y + h - 190f, 190f)
        para("Get notified when your daily reward is ready?".l, x + w / 2f, y + h - 340f, 46f, w - 110f)
        val bw = 360f; val bh = 140f; val by = y + 50f
        if (ui.button("YES".l, x + w / 2f + 20f, by, bw, bh, Th.green, Th.greenD, 60f)) {
            // `notifyAsked` is saved before the permission request, so the question is not shown
            // again whatever the player answers.
            Save.notifyAsked = true; Save.flush(); close(); platform.askNotificationPermission()
        }
        if (ui.button("NOT NOW".l, x + w / 2f - 20f - bw, by, bw, bh, Th.gray, Th.grayD, 46f)) {
            Save.notifyAsked = true; Save.flush(); close()
        }
    }

    private fun pausePopup() = frame(820f, 760f, "PAUSED".l, Th.blue, Th.navy2) { x, y, w, h ->
        var by = y + h - 300f
        // Resume only clears the popup, which clears `paused`; the game loop reads that flag.
        if (ui.button("RESUME".l, x + w / 2f - 280f, by, 560f, 160f, Th.green, Th.greenD, 66f, "play", 70f)) { close() }
        by -= 180f
        if (ui.button("LOBBY".l, x + w / 2f - 280f, by, 560f, 130f, Th.red, Th.redD, 52f, "home", 60f)) { close(); game.quitToLobby() }
        // Music + Sound in-game toggles
        val r = 64f; val toggleY = y + 120f
        // Two round toggles sit ±110 units from the centre, for music on the left and sound on the
        // right.
        listOf("music", "sound").forEachIndexed { i, icon ->
            val tx = x + w / 2f + (if (i == 0) -110f else 110f)
            val on = if (icon == "music") Save.musicOn else Save.soundOn
            val pressed = ui.pressed(tx - r, toggleY - r, r * 2, r * 2)
            ui.circle(tx, toggleY, r + 7f, Th.outline)
            ui.circle(tx, toggleY, r * (if (pressed) 0.92f else 1f), if (on) Th.blue else Th.grayD)
            ui.icon(icon, tx, toggleY, 70f, if (on) Color.WHITE else Color(1f, 1f, 1f, 0.5f))
            if (!on) ui.icon("close", tx, toggleY, 90f, Th.red)
            if (ui.clicked(tx - r, toggleY - r, r * 2, r * 2)) {
                ui.onClick()
                // `Save` and `sfx` are updated together so the audio reacts at once, then the
                // change is saved.
                if (icon == "music") { Save.musicOn = !Save.musicOn; sfx.musicOn = Save.musicOn }
                else { Save.soundOn = !Save.soundOn; sfx.soundOn = Save.soundOn }
                Save.flush()
            }
        }
    }

    // ── In-game overlay: popups, toasts, result ─────────────────────
    fun gameOverlay(dt: Float, w: World) {
        // Timers tick every frame. Drawing is skipped entirely when there is no popup, no result
        // and no visible toast.
        ui.time += dt; popT += dt; toastT -= dt
        if (popup == null && result == null && toastT <= 0) return
        ui.begin()
        result?.let {
            // The result panel's buttons are inert while a popup is stacked over it.
            ui.enabled = popup == null
            if (it.win) winPanel(dt, it) else losePanel(dt, it, w)
            ui.enabled = true
        }
        popups()
        drawToast()
        ui.end()
    }

    /**
     * `r.t` accumulates panel age. `t` eases from 0 to 1 over the first 0.4 s using a swing-out
     * curve.
     */
    private fun winPanel(dt: Float, r: Result) {
        r.t += dt
        val t = Interpolation.swingOut.apply((r.t / 0.4f).coerceIn(0f, 1f))
        val w = 900f; val h = 820f; val cx = ui.W / 2f; val cy = ui.H * 0.54f
        // The backdrop fades in over the first third of a second.
        ui.rect(0f, 0f, ui.W, ui.H, Color(0.02f, 0.03f, 0.10f, 0.55f * minOf(1f, r.t * 3f)))
        ui.icon("rays", cx, cy + h * 0.36f, t * 1300f, Color(1f, 0.85f, 0.35f, 0.22f), ui.time * 12f)
        // During the grow-in, only the scaled panel is drawn and the function returns before any
        // contents.
        if (t < 0.98f) { ui.panel(cx - w * t / 2f, cy - h * t / 2f, w * t, h * t); return }
        ui.panel(cx - w / 2f, cy - h / 2f, w, h)
        ui.ribbon("VICTORY!".l, cx, cy + h / 2f + 20f, 700f, 150f)
        // Stars pop in one by one
        for (i in 0 until 3) {
            // Star i starts growing at 0.45 + 0.28·i s and takes 0.3 s. For example, star 2 starts
            // at 1.01 s and is full at 1.31 s.
            val st = ((r.t - 0.45f - i * 0.28f) / 0.3f).coerceIn(0f, 1f)
            val sx = cx + (i - 1) * 230f; val sy = y(cy, h) + h - 190f + (if (i == 1) 40f else 0f)
            ui.icon("star_e", sx, sy, if (i == 1) 230f else 190f)
            if (i < r.stars && st > 0f) {
                val s = Interpolation.swingOut.apply(st)
                ui.icon("star", sx, sy, (if (i == 1) 230f else 190f) * s)
                // The sound plays once, on the frame the star finishes growing.
                if (st >= 1f && r.t - dt - 0.45f - i * 0.28f < 0.3f) sfx.play("pay", 0.6f, 1f + i * 0.15f)
            }
        }
        ui.text(String.format("MISSION %d CLEARED".l, r.n), cx, y(cy, h) + h - 380f, 50f, Color.WHITE, maxW = w - 80f)
        // Gem count-up
        val target = if (r.doubled) r.gems * 2 else r.gems
        // Counts up at max(20, 1.6 × target) gems per second and stops at the target. For example,
        // a target of 50 fills in 0.625 s and a target of 10 in 0.5 s.
        r.shown = minOf(target.toFloat(), r.shown + maxOf(20f, target * 1.6f) * dt)
        ui.rr(cx - 200f, y(cy, h) + h - 540f, 400f, 110f, 55f, Color(0.06f, 0.08f, 0.20f, 0.85f))
        ui.icon("gem", cx - 110f, y(cy, h) + h - 485f, 110f)
        ui.text("+${r.shown.toInt()}", cx + 40f, y(cy, h) + h - 482f, 72f, Color.WHITE)
        if (r.first) ui.text("FIRST CLEAR BONUS!".l, cx, y(cy, h) + h - 590f, 34f, Th.goldL)
        // 2× gems ad
        if (!r.doubled && platform.rewardedReady() && r.t > 1.2f) {
            if (ui.button("×2 GEMS".l, cx - 600f / 2f, y(cy, h) + 50f, 600f, 130f,
                Th.purple, Th.purpleD, 52f, "video", 70f, pulse = true)) {
                // The callback checks `doubled` again, so a repeated callback cannot add the bonus
                // twice. It adds another `r.gems` to the wallet, matching the doubled target
                // shown.
                game.rewarded("double_gems") { if (!r.doubled) { r.doubled = true; r.adUsed = true; Save.gems += r.gems; Save.flush(); sfx.play("upgrade", 0.9f) } }
            }
        } else if (r.doubled) {
            ui.text("GEMS DOUBLED!".l, cx, y(cy, h) + 115f, 44f, Th.goldL)
        }
        val by = y(cy, h) - 220f
        // Returns before any navigation buttons are drawn during the first second.
        if (r.t < 1f) return   // buttons appear after the moment
        // On the last mission, NEXT is replaced by RETRY and a campaign message.
        if (r.n < Missions.COUNT) {
            // The navigation target is passed as a callback to `leaveResult` rather than run
            // directly.
            if (ui.button("LOBBY".l, cx - w / 2f, by, 320f, 160f, Th.blue, Th.navy2, 46f, "home", 60f)) { game.leaveResult { game.goLobby() } }
            if (ui.button("NEXT".l, cx - w / 2f + 350f, by, w - 350f, 160f, Th.green, Th.greenD, 70f, "play", 70f, pulse = true)) {
                game.leaveResult { game.playMission(r.n + 1) }
            }
        } else {
            ui.text("CAMPAIGN COMPLETE!".l, cx, by + 230f, 48f, Th.goldL)
            if (ui.button("RETRY".l, cx - w / 2f, by, 420f, 160f, Th.orange, Th.orangeD, 54f, "retry", 64f)) {
                game.leaveResult { game.playMission(r.n) }
            }
            if (ui.button("LOBBY".l, cx - w / 2f + 450f, by, w - 450f, 160f, Th.green, Th.greenD, 60f, "home", 64f)) { game.leaveResult { game.goLobby() } }
        }
    }
    /**
     * Bottom edge of a panel of height `h` centred on `cy`.
     */
    private fun y(cy: Float, h: Float) = cy - h / 2f

    /**
     * Mirrors `winPanel`'s timing, but the buttons appear after 0.8 s. The revive offer depends on
     * the world's `continued` flag.
     */
    private fun losePanel(dt: Float, r: Result, w: World) {
        r.t += dt
        val t = Interpolation.swingOut.apply((r.t / 0.4f).coerceIn(0f, 1f))
        val w0 = 900f; val h0 = 700f; val cx = ui.W / 2f; val cy = ui.H * 0.54f
        ui.rect(0f, 0f, ui.W, ui.H, Color(0.10f, 0.02f, 0.02f, 0.55f * minOf(1f, r.t * 3f)))
        if (t < 0.98f) { ui.panel(cx - w0 * t / 2f, cy - h0 * t / 2f, w0 * t, h0 * t); return }
        ui.panel(cx - w0 / 2f, cy - h0 / 2f, w0, h0, Pal.c(0x5A2B3A), Pal.c(0x74384A))
        ui.ribbon("DEFEAT".l, cx, cy + h0 / 2f + 20f, 640f, 150f, Th.red, Th.redD)
        ui.icon("skull", cx, cy + h0 / 2f - 170f, 170f, Color(1f, 1f, 1f, 0.9f))
        ui.text(String.format("WAVE %d/%d REACHED".l, r.wave, r.waves), cx, y(cy, h0) + h0 - 320f, 46f, Color.WHITE, maxW = w0 - 80f)
        ui.rr(cx - 160f, y(cy, h0) + h0 - 460f, 320f, 96f, 48f, Color(0.06f, 0.08f, 0.20f, 0.85f))
        ui.icon("gem", cx - 70f, y(cy, h0) + h0 - 412f, 90f)
        ui.text("+${r.gems}", cx + 50f, y(cy, h0) + h0 - 410f, 58f, Color.WHITE)
        val by = y(cy, h0) - 220f
        val bw = 680f
        // The continue offer is shown only while `w.continued` is false and an ad is ready;
        // otherwise a hint takes its place.
        if (!w.continued && platform.rewardedReady()) {
            if (ui.button("CONTINUE".l, cx - bw / 2f, y(cy, h0) + 50f, bw, 150f, Th.purple, Th.purpleD,
                56f, "video", 72f, sub = "+60% KEEP HEALTH".l, pulse = true)) {
                // The revive happens inside the ad callback, and `adUsed` is recorded on the
                // result.
                game.rewarded("continue") { r.adUsed = true; game.revive() }
            }
        } else {
            ui.text("Upgrade your hero and towers in the lobby!".l, cx, y(cy, h0) + 120f, 34f, Th.cream, maxW = w0 - 80f)
        }
        if (r.t < 0.8f) return
        if (ui.button("LOBBY".l, cx - w0 / 2f, by, 380f, 160f, Th.blue, Th.navy2, 50f, "home", 60f)) { game.leaveResult { game.goLobby() } }
        if (ui.button("RETRY".l, cx - w0 / 2f + 410f, by, w0 - 410f, 160f, Th.green, Th.greenD, 66f, "retry", 66f)) {
            game.leaveResult { game.playMission(r.n) }
        }
    }

    // ── Loading overlay (entering a mission) ────────────────────────
    fun loading(n: Int, t: Float, hasBg: Boolean) {
        ui.begin()
        ui.rect(0f, 0f, ui.W, ui.H, if (hasBg) Color(0.03f, 0.05f, 0.14f, 0.72f) else Th.navy)
        val cy = ui.H * 0.5f
        ui.icon("rays", ui.W / 2f, cy + 90f, 900f, Color(1f, 0.85f, 0.35f, 0.12f), t * 25f)
        ui.icon("crown", ui.W / 2f, cy + 200f, 180f)
        ui.text(String.format("MISSION %d".l, n), ui.W / 2f, cy + 40f, 110f, Th.gold)
        val p = Missions.params(n)
        // The boss count is appended only when the mission has bosses.
        ui.text(String.format("%d WAVES".l, p.waves.size) + (if (p.bosses > 0) "  •  " + String.format("%d BOSSES".l, p.bosses) else ""),
            ui.W / 2f, cy - 70f, 42f, Th.cream)
        // spinner
        for (i in 0 until 8) {
            val a = i * 45f + t * 240f
            // Brightness steps six times per second. Dot i's alpha is 0.25 + 0.75·((k + i) % 8) /
            // 8, where k = floor(6t), so it ranges from 0.25 to about 0.91. For example, at k = 0,
            // dot 7 is brightest.
            val al = 0.25f + 0.75f * (((t * 6f).toInt() + i) % 8) / 8f
            ui.circle(ui.W / 2f + MathUtils.cosDeg(-i * 45f) * 60f, cy - 230f + MathUtils.sinDeg(-i * 45f) * 60f, 14f,
                Color(1f, 0.85f, 0.4f, al))
            if (a < 0f) break
        }
        ui.text("LOADING...".l, ui.W / 2f, cy - 340f, 44f, Color.WHITE)
        ui.end()
    }

    // ── Toast ───────────────────────────────────────────────────────
    private fun drawToast() {
        if (toastT <= 0) return
        // Full opacity until the last third of a second, then a linear fade to 0.
        val a = minOf(1f, toastT * 3f)
        // The pill fits the text plus 100 units of padding, but never exceeds the screen width
        // minus 80.
        val w = minOf(ui.W - 80f, ui.textW(toastMsg, 44f) + 100f)
        val y = ui.H * 0.7f
        ui.rr(ui.W / 2f - w / 2f - 5f, y - 50f, w + 10f, 110f, 55f, Color(Th.outline.r, Th.outline.g, Th.outline.b, a))
        ui.rr(ui.W / 2f - w / 2f, y - 45f, w, 100f, 50f, Color(0.12f, 0.16f, 0.36f, 0.95f * a))
        ui.text(toastMsg, ui.W / 2f, y + 5f, 44f, Color(1f, 1f, 1f, a), maxW = w - 50f)
    }

    // ── helpers ─────────────────────────────────────────────────────
    private fun para(s: String, cx: Float, top: Float, size: Float, maxW: Float) {
        // Greedy word wrap: words are added to a line until it would exceed `maxW`. Lines are
        // spaced 1.25 × the font size downward from `top`.
        val words = s.split(" ")
        val lines = mutableListOf<String>(); var cur = ""
        for (wd in words) {
            val t = if (cur.isEmpty()) wd else "$cur $wd"
            // Breaks only when the current line is non-empty, so an over-long single word stays on
            // its own line instead of leaving a blank one.
            if (ui.textW(t, size) > maxW && cur.isNotEmpty()) { lines += cur; cur = wd } else cur = t
        }
        if (cur.isNotEmpty()) lines += cur
        lines.forEachIndexed { i, l -> ui.text(l, cx, top - i * size * 1.25f, size, Color.WHITE, maxW = maxW) }
    }

    private fun clock(ms: Long): String {
        // Negative remaining times clamp to zero. For example, 3,725,000 ms is 3725 s, which
        // formats as 01:02:05.
        val s = (ms / 1000).coerceAtLeast(0)
        return "%02d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
    }

    /**
     * For example, 12345 becomes "12.3K", while 9999 stays "9999".
     */
    private fun fmt(n: Int): String = if (n >= 10000) "%.1fK".format(n / 1000f) else n.toString()

    /** Back button handler. */
    fun backInLobby(): Boolean {
        if (popup != null) { close(); return true }
        if (tab != Tab.MISSIONS) { tab = Tab.MISSIONS; return true }
        return false
    }
}
