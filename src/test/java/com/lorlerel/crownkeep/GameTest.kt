/*
 * Drives CrownKeep end to end on the headless host, with RecPlatform recording what the game asks
 * of it. Each test builds a fresh game, boots it by rendering until onLobby is heard, then plays
 * through playMission and render calls and checks Save, the world and the platform. Headless.init
 * clears the saved profile before every test, so counters such as sessions, gems and plays start
 * from zero.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.anyBoolean
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.atLeastOnce
import org.mockito.Mockito.clearInvocations
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`

class GameTest {
    private val p = RecPlatform()
    private var exited = false
    private val game = CrownKeep(p) { exited = true }
    private val w get() = game.world!!

    @Before fun setUp() = Headless.init()

    /** Creates the game and renders until the lobby shows. */
    private fun boot() {
        game.create()
        // Boot runs one step per render; 40 frames is only a cap, and rendering stops once "lobby"
        // is recorded, so no lobby frame runs here.
        repeat(40) { if ("lobby" !in p.calls) game.render() }
    }

    /**
     * The first render after playMission draws the loading overlay with loadT still 0; the second
     * sees loadT above 0 and builds the mission, leaving the world in PLAY.
     */
    private fun play(n: Int) { game.playMission(n); game.render(); game.render() }

    @Test fun bootShowsLoadingThenLobbyInSavedLanguage() {
        Headless.prefs().putString("lang", "ru"); Headless.prefs().flush()
        boot()
        assertEquals(listOf("shown", "lobby"), p.calls)
        assertEquals("ru", Lang.code)
        // create increments sessions on the cleared profile, so one boot gives 1.
        assertEquals(1, Save.sessions)
        assertEquals(Phase.MENU, w.phase)
        assertNotNull(Icons.get("crown"))
    }

    @Test fun modelsSharingATextureKeepItUntilTheCacheIsDropped() {
        // Every texture the mocked GL generates gets id 7, so the later delete can be matched by
        // that id.
        val gl = Gdx.gl; `when`(gl.glGenTexture()).thenReturn(7)
        val a = Ckm.model("tb_a")!!; Ckm.model("tb_a")!!
        a.dispose()
        verify(gl, never()).glDeleteTexture(anyInt())
        Ckm.forgetTextures()
        verify(gl).glDeleteTexture(7)
    }

    @Test fun backClosesPopupThenTabThenLeaves() {
        boot()
        // The daily reward popup opens on the first visit of the day.
        assertTrue(game.screens.modal)
        assertTrue(game.back()); assertFalse(game.screens.modal)
        game.screens.tab = Tab.SHOP
        assertTrue(game.back()); assertEquals(Tab.MISSIONS, game.screens.tab)
        // On the missions tab with no popup back has nothing to close; ESCAPE then goes through
        // the input adapter, which calls exit.
        assertFalse(game.back())
        Headless.input!!.keyDown(com.badlogic.gdx.Input.Keys.ESCAPE)
        assertTrue(exited)
    }

    @Test fun playLoadsTheMissionAndLogsItsStart() {
        boot(); play(2)
        assertEquals(2, w.def.n)
        assertEquals(Phase.PLAY, w.phase)
        assertEquals(2, Save.selected)
        assertEquals("level_start" to mapOf<String, Any>("mission" to 2), p.events.last())
        game.quitToLobby()
        assertEquals(Phase.MENU, w.phase)
        assertEquals("quit", p.events.last().second["result"])
    }

    @Test fun missionGroundRisesIntoHillsAndTheHudFollowsAResize() {
        boot(); play(1)
        var top = 0f
        // Samples the ground every 0.5 units: x from -11 to -11 + 44 * 0.5 = 11, z from -34 to -34
        // + 106 * 0.5 = 19.
        for (i in 0..44) for (j in 0..106) top = maxOf(top, w.lay.h(-11f + i * 0.5f, -34f + j * 0.5f))
        assertTrue(top > 0.1f)
        val gl = Gdx.gl
        // By the tenth frame the HUD has drawn, so the resize comes after its first frame.
        repeat(10) { game.render() }
        game.resize(2160, 1920); clearInvocations(gl); game.render()
        val m = ArgumentCaptor.forClass(FloatArray::class.java)
        // Captures every matrix uploaded in that frame; an orthographic one has 1 at index 15, and
        // 2/1080 at index 0 would mean it was still sized for the old width.
        verify(gl, atLeastOnce()).glUniformMatrix4fv(anyInt(), anyInt(), anyBoolean(), m.capture(), anyInt())
        // No 2D pass keeps the old 1080 px projection.
        assertFalse(m.allValues.any { it[15] == 1f && it[0] == 2f / 1080f })
    }

    @Test fun joystickWalksTheHeroAndBackPausesTheWorld() {
        boot(); play(1)
        val x0 = w.hero.pos.x
        // Pointer 0 lands as a joystick touch, and the drag of 160 px to the right sets a positive
        // x move.
        Headless.input!!.touchDown(540, 1200, 0, 0)
        Headless.input!!.touchDragged(700, 1200, 0)
        repeat(10) { game.render() }
        assertTrue(w.hero.pos.x > x0)
        Headless.input!!.touchUp(700, 1200, 0, 0)
        // touchUp with the joystick active runs stopJoy, which zeroes move.
        assertEquals(0f, w.hero.move.len(), 0f)
        // In PLAY with no popup back opens the pause popup; frame skips the world update while
        // paused, so time must not change.
        assertTrue(game.back()); assertTrue(game.screens.paused)
        val t = w.time
        repeat(5) { game.render() }
        assertEquals(t, w.time, 0f)
        assertTrue(game.back()); assertFalse(game.screens.paused)
        game.render()
        assertTrue(w.time > t)
    }

    @Test fun winPaysGemsSavesStarsAndUnlocks() {
        boot(); play(1)
        // The next frame sees WIN with no result yet and calls endMission once.
        w.phase = Phase.WIN
        game.render()
        val r = game.screens.result!!
        assertTrue(r.win); assertEquals(3, r.stars)
        // 4 + 1 / 3 + 2 * 3, plus 10 for the first clear and 8 for its first three stars.
        assertEquals(28, Save.gems)
        assertEquals(3, Save.stars[0]); assertEquals(2, Save.unlocked); assertEquals(2, Save.selected)
        assertEquals(1, Save.wins); assertEquals(1, Save.plays)
        assertEquals("win", p.events.last().second["result"])
        // A replay earns no first-clear bonus and keeps the best stars.
        play(1); w.phase = Phase.WIN; w.baseHp = 1f; game.render()
        assertEquals(1, game.screens.result!!.stars)
        assertEquals(28 + 4 + 2, Save.gems)
        // endMission keeps the larger of the saved and new stars.
        assertEquals(3, Save.stars[0])
    }

    @Test fun lossPaysForWavesAndContinueRevivesOnce() {
        boot(); play(1)
        w.wave = 4; w.phase = Phase.LOSE
        game.render()
        assertFalse(game.screens.result!!.win)
        // With integer division 1 + 4 / 3 is 2 gems; a loss unlocks nothing.
        assertEquals(1 + 4 / 3, Save.gems)
        assertEquals(1, Save.unlocked)
        // RecPlatform pays every rewarded ad and Headless runs posted work at once, so revive has
        // run when this returns.
        game.rewarded("continue") { game.revive() }
        assertNull(game.screens.result)
        assertEquals(Phase.PLAY, w.phase); assertTrue(w.continued)
        assertEquals(w.baseMax * 0.6f, w.baseHp, 0.001f)
    }

    @Test fun leavingResultsAsksReviewOnceThenShowsEverySecondInterstitial() {
        boot()
        var ran = 0
        fun end(win: Boolean, ad: Boolean = false) {
            play(1); w.phase = if (win) Phase.WIN else Phase.LOSE; game.render()
            game.screens.result!!.adUsed = ad
            game.leaveResult { ran++ }
        }
        // The first win asks for a review without counting; the next two wins raise the count to 1
        // then 2, which shows one interstitial and resets it.
        end(true); assertEquals(listOf("review"), p.calls.filter { it != "lobby" && it != "shown" })
        end(true); end(true)
        assertEquals(1, p.calls.count { it == "interstitial" })
        // After a rewarded ad the end is not counted.
        end(false, ad = true); end(false)
        assertEquals(1, p.calls.count { it == "interstitial" })
        end(false)
        assertEquals(2, p.calls.count { it == "interstitial" })
        assertEquals(1, p.calls.count { it == "review" })
        assertEquals(6, ran)
    }

    @Test fun languageChoiceIsSaved() {
        boot()
        game.setLanguage("az")
        assertEquals("az", Lang.code)
        assertEquals("az", Headless.prefs().getString("lang"))
    }

    @Test fun pauseSchedulesTheDailyReminderAndResumeCancelsIt() {
        boot()
        Meta.claimDaily()
        game.pause()
        val r = p.reminder!!
        assertEquals(Meta.dailyReadyAt(), r.at)
        assertEquals("DAILY REWARD", r.title)
        game.resume()
        assertNull(p.reminder)
    }

    @Test fun debugFlagsReachTheMission() {
        // Set after setUp, since Headless.init resets the flags to an empty set.
        Debug.flags = setOf("coins_40", "auto")
        boot(); play(1)
        assertEquals(40, w.coins)
        game.render()
        // The bot walks to the first pad it can pay for.
        assertTrue(w.hero.move.len() > 0f)
    }
}
