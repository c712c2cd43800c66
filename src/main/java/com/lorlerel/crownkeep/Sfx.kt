package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.audio.Music
import com.badlogic.gdx.audio.Sound

/**
 * Sound + music manager. Loads whatever exists in assets/sfx/ and is silent for any
 * missing file.
 */
class Sfx {
    private val names = listOf(
        "shoot", "bolt", "hit", "pop", "coin", "pay", "build", "horn", "boss",
        "bossdie", "basehit", "thud", "break", "win", "lose", "click", "upgrade"
    )
    private val sounds = HashMap<String, Sound>()
    private val last = HashMap<String, Long>()
    /** Debug override: silent when the "mute" debug flag is on. */
    var muted = Debug.on("mute")
    var musicOn = true
    var soundOn = true
    // Rate limit per sound so bursts stay sane.
    private val gap = mapOf(
        "shoot" to 60L, "bolt" to 70L, "hit" to 40L, "pop" to 45L,
        "coin" to 45L, "pay" to 35L, "thud" to 90L
    )

    private var music: Music? = loadLoop("music")
    private var ambient: Music? = loadLoop("ambient")
    private var march: Music? = loadLoop("march")
    private var musicVolume = 0f
    private var marchVolume = 0f

    init {
        for (n in names) {
            // Ogg first, .wav as fallback.
            val f = listOf("sfx/$n.ogg", "sfx/$n.wav").map { Gdx.files.internal(it) }.firstOrNull { it.exists() }
            if (f != null) sounds[n] = Gdx.audio.newSound(f)
        }
        // Loops start at volume 0, so they stay silent until update() fades them in.
        if (!muted) listOf(music, ambient, march).forEach { it?.play() }
    }

    private fun loadLoop(n: String): Music? {
        val f = Gdx.files.internal("sfx/$n.ogg")
        if (!f.exists()) return null
        return Gdx.audio.newMusic(f).apply { isLooping = true; volume = 0f }
    }

    fun play(name: String, vol: Float = 1f, pitch: Float = 1f) {
        if (muted || !soundOn) return
        val s = sounds[name] ?: return // silent if the file is missing
        val now = System.currentTimeMillis()
        // Sounds with no gap entry are never throttled. A shoot 30 ms after the last one is
        // dropped.
        if ((gap[name] ?: 0L) > 0 && now - (last[name] ?: 0) < gap[name]!!) return
        // Only sounds that actually play update the timestamp, so dropped calls don't extend the
        // gap.
        last[name] = now
        s.play(vol, pitch, 0f)
    }

    /** Eases the music and march volumes toward their targets and applies the on/off toggles. */
    fun update(dt: Float, musicVol: Float, marchAmount: Float) {
        if (muted) return
        // Closes a dt-scaled share of the distance each frame: dt=0.1 covers 20%. The cap stops
        // long frames overshooting.
        musicVolume += (musicVol - musicVolume) * minOf(1f, 2f * dt)
        marchVolume += (marchAmount - marchVolume) * minOf(1f, 3f * dt)
        music?.volume = if (musicOn) musicVolume * 0.5f else 0f
        ambient?.volume = if (soundOn) 0.35f else 0f
        march?.volume = if (soundOn) marchVolume * 0.55f else 0f
    }

    fun dispose() {
        sounds.values.forEach { it.dispose() }
        listOf(music, ambient, march).forEach { it?.dispose() }
    }

    fun pause() { listOf(music, ambient, march).forEach { it?.pause() } }
    fun resume() { if (!muted) listOf(music, ambient, march).forEach { it?.play() } }
}
