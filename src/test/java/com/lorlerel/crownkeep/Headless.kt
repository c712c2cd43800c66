/*
 * Stands in for a device in unit tests: init fills each Gdx global with a headless service or a
 * mock, so the game can create, render and take input without a window. The mocked GL20 hands out
 * handle 1 for shaders, programs and buffers and reports success for compile, link and framebuffer
 * checks. Preferences are kept one per name, so the game and the test read the same object. The
 * processor the game registers is caught in input, so tests can send keys and touches to it.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.Application
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.Graphics
import com.badlogic.gdx.Input
import com.badlogic.gdx.InputProcessor
import com.badlogic.gdx.Preferences
import com.badlogic.gdx.backends.headless.HeadlessFiles
import com.badlogic.gdx.backends.headless.HeadlessPreferences
import com.badlogic.gdx.backends.headless.mock.audio.MockAudio
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.utils.GdxNativesLoader
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.ArgumentMatchers.anyString
import org.mockito.Mockito.doAnswer
import org.mockito.Mockito.mock
import org.mockito.Mockito.`when`
import org.mockito.stubbing.Answer
import java.nio.IntBuffer

/**
 * Test host for the game: libGDX's headless files, audio and preferences, a mocked GL20 that
 * compiles every shader, a 1080x1920 screen, and an app that runs posted work at once.
 */
object Headless {
    private val prefs = HashMap<String, Preferences>()
    var input: InputProcessor? = null

    /**
     * Stored under .prefs/; the map keeps one object per name, so values the game writes are
     * visible to assertions.
     */
    fun prefs(name: String = "crownkeep"): Preferences = prefs.getOrPut(name) { HeadlessPreferences(name, ".prefs/") }

    /** Sets Gdx up, with a fresh profile and no debug flags. */
    fun init() {
        GdxNativesLoader.load()
        val gl = mock(GL20::class.java)
        `when`(gl.glCreateShader(anyInt())).thenReturn(1)
        `when`(gl.glCreateProgram()).thenReturn(1)
        `when`(gl.glGenBuffer()).thenReturn(1)
        `when`(gl.glCheckFramebufferStatus(anyInt())).thenReturn(GL20.GL_FRAMEBUFFER_COMPLETE)
        // Argument 1 is the queried property and argument 2 the result buffer; writing 1 for
        // compile and link status makes every shader pass.
        val ok = Answer {
            val q = it.getArgument<Int>(1)
            if (q == GL20.GL_COMPILE_STATUS || q == GL20.GL_LINK_STATUS) it.getArgument<IntBuffer>(2).put(0, 1)
        }
        doAnswer(ok).`when`(gl).glGetShaderiv(anyInt(), anyInt(), any())
        doAnswer(ok).`when`(gl).glGetProgramiv(anyInt(), anyInt(), any())
        doAnswer { if (it.getArgument<Int>(0) == GL20.GL_MAX_TEXTURE_IMAGE_UNITS) it.getArgument<IntBuffer>(1).put(0, 16) }
            .`when`(gl).glGetIntegerv(anyInt(), any())
        Gdx.gl = gl; Gdx.gl20 = gl
        Gdx.graphics = mock(Graphics::class.java).also {
            // A delta of 1/30 is under the 0.05 cap in render, so each frame moves the world by
            // one thirtieth of a second.
            `when`(it.width).thenReturn(1080); `when`(it.height).thenReturn(1920); `when`(it.deltaTime).thenReturn(1 / 30f)
        }
        Gdx.files = HeadlessFiles(); Gdx.audio = MockAudio()
        Gdx.input = mock(Input::class.java).also { doAnswer { a -> input = a.getArgument(0); null }.`when`(it).setInputProcessor(any()) }
        Gdx.app = mock(Application::class.java).also {
            `when`(it.getPreferences(anyString())).thenAnswer { a -> prefs(a.getArgument(0)) }
            `when`(it.type).thenReturn(Application.ApplicationType.HeadlessDesktop)
            // Posted runnables run at once, so callbacks such as an ad's done finish before the
            // call that posted them returns.
            doAnswer { a -> a.getArgument<Runnable>(0).run() }.`when`(it).postRunnable(any())
        }
        // Wipes the default profile so each test starts from a first launch.
        prefs().clear(); prefs().flush()
        Debug.flags = emptySet()
    }
}

/** A platform that records what the game asks of it; rewarded ads always pay. */
class RecPlatform : NoopPlatform() {
    val calls = ArrayList<String>()
    val events = ArrayList<Pair<String, Map<String, Any>>>()
    var reminder: ReminderState? = null
    override fun logEvent(name: String, params: Map<String, Any>) { events += name to params }
    /**
     * done runs at once, as if the ad had closed, so leaveResult's next still runs.
     */
    override fun showInterstitial(placement: String, done: () -> Unit) { calls += "interstitial"; done() }
    override fun requestReview() { calls += "review" }
    override fun scheduleReminders(state: ReminderState) { reminder = state }
    override fun cancelReminders() { reminder = null }
    override fun onLobby() { calls += "lobby" }
    override fun loadingShown() { calls += "shown" }
}
