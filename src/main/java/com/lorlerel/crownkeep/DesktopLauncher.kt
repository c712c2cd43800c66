package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration

/** Desktop start: a portrait window with [NoopPlatform]; the arguments are debug flags (debug builds only). */
fun main(args: Array<String>) {
    if (BuildConfig.DEBUG) Debug.flags = args.flatMap { it.split(",") }.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    Lwjgl3Application(CrownKeep(NoopPlatform(MainActivity.PRIVACY_URL)) { Gdx.app.exit() }, Lwjgl3ApplicationConfiguration().apply {
        setTitle("Crown Keep")
        setWindowedMode(540, 960)
        // As MainActivity asks: 4x MSAA and a depth buffer.
        setBackBufferConfig(8, 8, 8, 8, 24, 0, 4)
    })
}
