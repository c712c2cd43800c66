package com.lorlerel.crownkeep

import android.content.Context
import com.badlogic.gdx.Application
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputAdapter
import com.badlogic.gdx.graphics.PerspectiveCamera
import com.badlogic.gdx.graphics.g3d.Environment
import com.badlogic.gdx.graphics.g3d.ModelBatch
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.environment.DirectionalShadowLight
import com.badlogic.gdx.graphics.g3d.utils.DepthShaderProvider
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Array
import com.badlogic.gdx.utils.ScreenUtils
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * The game: boots the profile and assets over a few frames, runs the lobby over the live menu
 * world and plays missions. [exit] is called when back has nothing left to close.
 */
@Suppress("DEPRECATION") // DirectionalShadowLight is libGDX's only built-in shadow map
class CrownKeep(val platform: Platform, private val exit: () -> Unit) : ApplicationListener {
    /** Virtual joystick in screen pixels, bottom-left origin: where the finger landed and the knob. */
    class Joy { var active = false; var ox = 0f; var oy = 0f; var kx = 0f; var ky = 0f }

    lateinit var sfx: Sfx
        private set
    private lateinit var ui: Ui
    private lateinit var hud: Hud
    internal lateinit var screens: Screens
        private set
    private val joy = Joy()
    private val cam = PerspectiveCamera()
    private lateinit var batch: ModelBatch
    private lateinit var shadows: ModelBatch
    private lateinit var light: DirectionalShadowLight
    private val env = Environment()
    private val out = Array<ModelInstance>()
    private val focus = Vector3()
    private var video: VideoBg? = null

    private var menuTerrain: Terrain? = null
    private var terrain: Terrain? = null
    internal var world: World? = null
        private set
    private var inMission = false
    private var loadingN = 0
    private var loadT = 0f
    private var sailsA = 0f
    private var frames = 0

    // One step per frame, so the loading screen keeps moving; a step returns false to run again.
    private val boot = listOf(
        { sfx = Sfx().apply { musicOn = Save.musicOn; soundOn = Save.soundOn }; ui.onClick = { sfx.play("click", 0.6f) }; true },
        { Icons.build(); true },
        { Models.init(); EnemyModels.init(); true },
        { Anim.loadStep() },
        {
            val lay = Missions.layout(Save.selected)
            menuTerrain = Terrain(lay); terrain = menuTerrain; world = World(lay, sfx)
            // The video needs Android's media player, so it is made only there, on the GL thread.
            if (Gdx.app.type == Application.ApplicationType.Android) video = VideoBg(Gdx.app as Context, "ui/menu.mp4")
            true
        })
    private var step = 0

    override fun create() {
        Save.load()
        Lang.set(Lang.initial(Save.lang))
        Save.sessions++
        if (Save.firstOpenAt == 0L) Save.firstOpenAt = System.currentTimeMillis()
        Save.flush()
        // Ui builds the fonts for this screen, so the loading screen has text from its first frame.
        ui = Ui(); hud = Hud(); screens = Screens(ui, this)
        cam.fieldOfView = 55f; cam.near = 0.5f; cam.far = 120f
        batch = ModelBatch(); shadows = ModelBatch(DepthShaderProvider())
        light = DirectionalShadowLight(2048, 2048, 44f, 44f, 1f, 100f).apply { set(0.85f, 0.82f, 0.75f, -0.45f, -1f, -0.35f) }
        env.set(ColorAttribute(ColorAttribute.AmbientLight, 0.58f, 0.58f, 0.64f, 1f)); env.add(light); env.shadowMap = light
        Gdx.input.setCatchKey(Input.Keys.BACK, true)
        Gdx.input.inputProcessor = input
        resize(Gdx.graphics.width, Gdx.graphics.height)
    }

    override fun render() {
        val dt = min(Gdx.graphics.deltaTime, 0.05f)
        if (step < boot.size) bootFrame() else frame(dt)
        ui.endFrame()
    }

    private fun bootFrame() {
        ScreenUtils.clear(Th.navy)
        ui.begin()
        ui.icon("crown", ui.W / 2f, ui.H * 0.62f + 160f, 180f)
        Fonts.logo(ui.b, "CROWN KEEP", ui.W / 2f, ui.H * 0.62f, 150f)
        ui.bar(ui.W / 2f - 300f, ui.H * 0.3f, 600f, 44f, step / boot.size.toFloat(), Th.gold)
        // The tips are flavour: a new one every few frames while the steps run.
        ui.text(TIPS[min(TIPS.size - 1, frames / 3)].l, ui.W / 2f, ui.H * 0.3f - 70f, 44f, Th.cream)
        ui.end()
        if (frames++ == 0) platform.loadingShown()
        if (boot[step]()) step++
        if (step == boot.size) { screens.enterLobby(); platform.onLobby() }
    }

    private fun frame(dt: Float) {
        val w = world!!; val t = terrain!!
        sailsA += dt * 60f
        if (loadingN > 0) {
            draw3d(w, t); screens.loading(loadingN, loadT, true)
            // Built on the frame after the overlay first shows, so the tap answers at once.
            if (loadT > 0f) startMission(loadingN)
            loadT += max(dt, 0.001f)
            return
        }
        if (!inMission) {
            w.update(dt)
            video?.update()
            if (video?.ok == true) video?.draw() else { draw3d(w, t); hud.draw(w, cam, joy) }
            screens.lobby(dt)
            sfx.update(dt, 1f, 0f)
            return
        }
        if (!screens.paused) w.update(dt)
        if ((w.phase == Phase.WIN || w.phase == Phase.LOSE) && screens.result == null) endMission(w)
        draw3d(w, t)
        hud.draw(w, cam, joy)
        screens.gameOverlay(dt, w)
        // The march swells with the enemies on the road.
        sfx.update(dt, 1f, if (w.phase == Phase.PLAY) min(1f, w.enemies.size / 12f) else 0f)
    }

    private fun draw3d(w: World, t: Terrain) {
        // The camera looks toward -z (up the road to the keep) from behind the hero, or over the keep in the menu.
        val f = if (w.phase == Phase.MENU) w.lay.basePos else w.hero.pos
        focus.set(f.x.coerceIn(-5f, 5f), 0f, f.z)
        cam.position.set(focus.x, 17f, focus.z + 12f); cam.up.set(Vector3.Y); cam.lookAt(focus); cam.update()
        out.clear(); w.collect(out, true, focus.x, focus.z)
        light.begin(focus, cam.direction); shadows.begin(light.camera); shadows.render(out); shadows.end(); light.end()
        ScreenUtils.clear(Terrain.SKY, true)
        out.clear(); w.collect(out, false, focus.x, focus.z)
        // Bands are 9 deep: keep those that reach into the same window World.collect uses.
        for (l in listOf(t.flatBands, t.bands, t.cloudBands)) for (b in l)
            if (b.zc - focus.z < 20.5f && focus.z - b.zc < 34.5f) out.add(b.inst)
        t.sails?.let { it.transform.setToTranslation(t.sailsHub).rotate(Vector3.Y, t.sailsYaw).rotate(Vector3.Z, sailsA); out.add(it) }
        batch.begin(cam); batch.render(out, env); batch.end()
    }

    fun playMission(n: Int) {
        Save.selected = n; Save.flush()
        loadingN = n; loadT = 0f; stopJoy()
    }

    private fun startMission(n: Int) {
        val lay = Missions.layout(n)
        if (terrain !== menuTerrain) terrain?.dispose()
        terrain = Terrain(lay)
        world = World(lay, sfx, Meta.mods()).apply { haptic = { if (Save.vibrationOn) Gdx.input.vibrate(it) }; start() }
        screens.result = null; screens.close()
        inMission = true; loadingN = 0
        Save.lastPlayAt = System.currentTimeMillis(); Save.flush()
        platform.logEvent("level_start", mapOf("mission" to n))
    }

    private fun endMission(w: World) {
        val win = w.phase == Phase.WIN; val n = w.def.n; val st = w.stars()
        // Reward first: it reads the best stars saved so far to tell a first clear.
        val r = Meta.reward(n, win, st, w.wave)
        Save.gems += r.gems
        if (win) {
            Save.stars[n - 1] = max(Save.stars[n - 1], st)
            Save.unlocked = max(Save.unlocked, min(Missions.COUNT, n + 1))
            Save.selected = Meta.nextMission()
            Save.wins++
        }
        Save.plays++; Save.flush()
        screens.result = Result(win, n, st, r.gems, r.firstClear, w.wave, w.waves.size).apply { granted = true }
        stopJoy()
        platform.logEvent("level_end", mapOf("mission" to n, "result" to (if (win) "win" else "lose"), "stars" to st, "wave" to w.wave))
    }

    /** Leaves the result screen: a review request once after a win, else an interstitial every second end. */
    fun leaveResult(next: () -> Unit) {
        val r = screens.result
        when {
            r?.win == true && !Save.reviewAsked -> { Save.reviewAsked = true; platform.requestReview(); next() }
            // A player who has just watched a rewarded ad is not shown another one.
            r?.adUsed != true && ++Save.endsSinceInterstitial >= 2 -> {
                Save.endsSinceInterstitial = 0
                platform.showInterstitial("result") { Gdx.app.postRunnable(next) }
            }
            else -> next()
        }
        Save.flush()
    }

    /** The reward callback may come on another thread; it runs on the render thread. */
    fun rewarded(placement: String, onReward: () -> Unit) =
        platform.showRewarded(placement, { Gdx.app.postRunnable(onReward) }, {})

    fun revive() { world?.revive(); screens.result = null }

    fun goLobby() {
        if (terrain !== menuTerrain) terrain?.dispose()
        val lay = menuTerrain!!.lay
        terrain = menuTerrain; world = World(lay, sfx); inMission = false
        stopJoy(); screens.enterLobby(); platform.onLobby()
    }

    /** Leaving a running mission from the pause popup counts as a quit. */
    fun quitToLobby() {
        world?.let { platform.logEvent("level_end", mapOf("mission" to it.def.n, "result" to "quit", "wave" to it.wave)) }
        goLobby()
    }

    fun setLanguage(code: String) { Lang.set(code); Save.lang = Lang.code; Save.flush() }

    /** Back: closes a popup, returns to the missions tab, pauses a mission; false when nothing is left. */
    fun back(): Boolean {
        val w = world
        return when {
            step < boot.size || loadingN > 0 -> true
            !inMission -> screens.backInLobby()
            screens.modal -> { screens.close(); true }
            screens.result == null && w?.phase == Phase.PLAY -> { stopJoy(); screens.open("pause"); true }
            else -> true
        }
    }

    private fun stopJoy() { joy.active = false; world?.hero?.move?.setZero() }

    // Touches drive the joystick while a mission plays; otherwise they go to the Ui.
    private val input = object : InputAdapter() {
        override fun keyDown(key: Int): Boolean {
            if (key != Input.Keys.BACK && key != Input.Keys.ESCAPE) return false
            if (!back()) exit()
            return true
        }

        override fun touchDown(x: Int, y: Int, p: Int, b: Int): Boolean {
            if (p != 0) return false
            val sy = Gdx.graphics.height - y.toFloat()
            if (step < boot.size) return true
            if (!inMission || loadingN > 0 || screens.modal || screens.result != null || world?.phase != Phase.PLAY) ui.touchDown(x, y)
            else if (hud.pauseBtn.contains(x.toFloat(), sy)) screens.open("pause")
            else { joy.active = true; joy.ox = x.toFloat(); joy.oy = sy; joy.kx = joy.ox; joy.ky = sy }
            return true
        }

        override fun touchDragged(x: Int, y: Int, p: Int): Boolean {
            if (p != 0) return false
            if (!joy.active) { ui.touchDragged(x, y); return true }
            // The knob stays on the ring Hud draws (6 HUD units); full tilt there.
            val r = 6f * min(hud.H / 100f, hud.W / 46f)
            val dx = x - joy.ox; val dy = Gdx.graphics.height - y - joy.oy
            val s = min(1f, r / max(0.001f, sqrt(dx * dx + dy * dy)))
            joy.kx = joy.ox + dx * s; joy.ky = joy.oy + dy * s
            // Screen up walks toward -z.
            world?.hero?.move?.set(dx / r, -dy / r)?.limit(1f)
            return true
        }

        override fun touchUp(x: Int, y: Int, p: Int, b: Int): Boolean {
            if (p != 0) return false
            if (joy.active) stopJoy() else ui.touchUp(x, y)
            return true
        }
    }

    override fun resize(width: Int, height: Int) {
        // A minimised desktop window reports 0 x 0.
        if (width <= 0 || height <= 0) return
        ui.resize(width, height); hud.resize(width, height)
        cam.viewportWidth = width.toFloat(); cam.viewportHeight = height.toFloat(); cam.update()
    }

    override fun pause() {
        Save.flush()
        if (::sfx.isInitialized) sfx.pause()
        video?.pause()
        platform.scheduleReminders(ReminderState(Meta.dailyReadyAt(), "DAILY REWARD".l, "Come back every day for bigger rewards!".l))
    }

    override fun resume() {
        if (::sfx.isInitialized) sfx.resume()
        video?.resume()
        platform.cancelReminders()
    }

    override fun dispose() {
        if (terrain !== menuTerrain) terrain?.dispose()
        menuTerrain?.dispose(); video?.dispose()
        batch.dispose(); shadows.dispose(); light.dispose(); ui.dispose(); hud.dispose()
        if (::sfx.isInitialized) sfx.dispose()
        Models.dispose(); Icons.dispose()
    }

    companion object {
        val TIPS = listOf("Waking up the heroes…", "Loading fonts…", "Tuning the music…", "Drawing icons…",
            "Preparing the kingdom…", "Building the castle…")
    }
}
