/*
 * Holds all battle state and advances it. update(dt) runs the systems in a fixed order each frame,
 * and collect() turns the state into positioned model instances for a colour pass or a shadow
 * pass. The phase field gates the systems: waves, hero movement and pad payment run only in PLAY,
 * while enemies, towers, shots, coins and particles update in every phase. Gold moves in a loop:
 * shots kill enemies, kills drop coins, the hero's magnet collects them, standing on a pad spends
 * them as flying coins, and a fully paid pad becomes a tower, a wall or a keep upgrade. After each
 * build, refreshPads() activates any pads that required the one just built. Sounds, haptics and
 * balance logs go out through sfx, the haptic callback and log().
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.Gdx
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.math.Interpolation
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.MathUtils.cosDeg
import com.badlogic.gdx.math.MathUtils.sin
import com.badlogic.gdx.math.MathUtils.sinDeg
import com.badlogic.gdx.math.Vector2
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Array
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Seconds the hero's shoot pose lasts; updateHero sets shootT to it, and collect() divides by it
 * to turn the remaining time into clip progress.
 */
const val SHOOT_T = 0.18f
val FALL_BLUE: Color = Pal.c(0xBFE8F8)

/** All gameplay state + systems. */
class World(val lay: Layout, val sfx: Sfx, val mods: Mods = Mods()) {
    val def = lay.def
    val waves: List<WaveDef> get() = def.waves
    val path = lay.path
    // Called with 20 or 60 on keep hits, 25 on builds and 80 on a win; it does nothing until the
    // host replaces it.
    var haptic: (Int) -> Unit = {}

    val hero = Hero()
    val enemies = ArrayList<Enemy>()
    val pads = ArrayList<Pad>()
    val towers = ArrayList<Tower>()
    val walls = ArrayList<Wall>()
    val houses = ArrayList<House>()
    val coinsList = ArrayList<Coin>()
    val shots = ArrayList<Shot>()
    val parts = ArrayList<Particle>()
    // Particle cube instances reused by collect() across frames; the pool only grows, up to the
    // most particles ever visible in one pass.
    private val cubePool = ArrayList<ModelInstance>()

    var phase = Phase.MENU
    var time = 0f
    var baseHp = 20f
    var baseMax = 20f
    var castleLvl = 1
    var castle = ModelInstance(Models.castle1)

    // Number of waves started so far; while a wave runs it is that wave's 1-based index into
    // def.waves, and it is 0 before the first wave.
    var wave = 0
    var waveActive = false
    // waveTotal counts regular spawns plus bosses for the current wave; kills, keep hits and
    // revive() clears all add to waveKilled.
    var waveTotal = 1
    var waveKilled = 0
    // toSpawn and bossesLeft are the regular and boss spawns still to come in the current wave.
    var toSpawn = 0
    var bossesLeft = 0
    var spawnT = 0f
    // Counts down to the next wave while none is active; start() sets it to 2.5 s and a cleared
    // wave sets it to 6 s.
    var breakT = 3f
    var coins = 0
    var kills = 0
    var phaseT = 0f
    var banner = ""
    var bannerSub = ""
    var bannerT = 0f
    var castlePop = 0f
    var baseShake = 0f
    // Set once revive() has been used in this World.
    var continued = false

    private val tmp = Vector3()
    private val tmp2 = Vector3()
    private val d2 = Vector2()
    private var fallT = 0f
    // Fractional coins owed to the current pad; each whole unit launches one coin.
    private var payAcc = 0f
    // Pad the hero currently stands on, if any; bot() reads it as well.
    var standPad: Pad? = null
    private var standT = 0f
    private val hpx = Debug.num("hpx", 100f) / 100f   // debug enemy hp scale: <1 = easier

    // Recounted by scanning enemies on every access.
    val bossesAlive: Int get() = enemies.count { it.boss && !it.dead }

    init {
        def.pads.forEachIndexed { i, p ->
            pads.add(Pad(p, lay.padPos[i], lay.buildPos[i], lay.buildYaw[i], lay.wallS[i]))
        }
        refreshPads()
        // Pads active at construction skip their grow-in; pads activated later by refreshPads()
        // start at appear 0 and grow.
        pads.forEach { if (it.active) it.appear = 1f }           // settle on (re)start
        hero.pos.set(lay.basePos)
        // start hero near the gate, on the road
        path.point(path.length - 3.5f, tmp); hero.pos.set(tmp.x + 1.6f, 0f, tmp.z + 0.8f)
        castle.transform.setToTranslation(lay.basePos).rotate(Vector3.Y, lay.baseYaw)
        // Starting gold is the debug value (0 unless set) plus the mods bonus.
        coins = Debug.num("coins", 0f).toInt() + mods.startGold
        baseMax = def.p.keepHp * mods.keepMul; baseHp = baseMax
        // rate is the number of seconds between hero shots, so a heroRate of 2 halves the 0.32 s
        // cooldown to 0.16 s.
        hero.dmg = mods.heroDmg; hero.rate = 0.32f / mods.heroRate
        // Debug value N makes the next started wave N, because updateWaves increments wave before
        // starting it; values of 1 or less give 0.
        wave = (Debug.num("wave", 1f).toInt() - 1).let { if (it > 0) it else 0 }  // jump to wave N (debug)
    }

    fun start() { phase = Phase.PLAY; phaseT = 0f; breakT = 2.5f }
    // Example with baseMax 20: baseHp of 16 or more gives 3 stars, 8 up to 16 gives 2, and
    // anything lower gives 1; any phase other than WIN gives 0.
    fun stars(): Int = if (phase != Phase.WIN) 0 else if (baseHp >= baseMax * 0.8f) 3 else if (baseHp >= baseMax * 0.4f) 2 else 1
    /** Keep back at 60%, enemies past 45% of the road cleared, play resumes. */
    fun revive() {
        continued = true
        baseHp = baseMax * 0.6f
        // Example: with a path length of 100, every living enemy whose s is above 45 is marked
        // dead and counted in waveKilled; updateEnemies drops it on the next frame.
        val L = path.length
        for (e in enemies) if (!e.dead && e.s > L * 0.45f) { e.dead = true; waveKilled++; burst(tmp.set(e.pos).add(0f, e.scale * 0.5f, 0f), Pal.white, 5, 3f, 0.12f) }
        phase = Phase.PLAY; phaseT = 0f; castlePop = 0.6f
        banner = Lang.tr("KEEP RESTORED!"); bannerSub = Lang.tr("Hold the line!"); bannerT = 2f
        sfx.play("upgrade", 0.9f)
    }

    private fun refreshPads() {
        // a pad activates once the pad it requires has been built at least once
        for (p in pads) {
            // A negative req means no prerequisite; otherwise req indexes pads. everBuilt stays
            // true after a wall breaks, so pads that depend on it stay available.
            val reqOk = p.def.req < 0 || pads[p.def.req].everBuilt
            // Done pads are never reactivated here; breakWall() reactivates its own pad directly.
            if (!p.active && !p.done && reqOk) { p.active = true; p.appear = 0f }
        }
    }

    // ---------------- FRAME ----------------
    fun update(dt: Float) {
        // Waves and the hero update before enemies move, towers aim after that, and shots advance
        // after the towers. Dead walls leave the list only at the very end, and until then enemies
        // skip them by their dead flag.
        time += dt; phaseT += dt; bannerT = max(0f, bannerT - dt)
        if (phase == Phase.PLAY) { updateWaves(dt); updateHero(dt); updatePads(dt) }
        else if (phase == Phase.MENU) hero.walkT += dt
        updateEnemies(dt); updateTowers(dt); updateShots(dt); updateCoins(dt); updateParticles(dt)
        waterfallFx(dt)
        walls.forEach { it.pop = min(1f, it.pop + dt * 2.5f); it.shake = max(0f, it.shake - dt) }
        towers.forEach { it.pop = min(1f, it.pop + dt * 2.5f); it.recoil = max(0f, it.recoil - dt * 4f) }
        houses.forEach { it.pop = min(1f, it.pop + dt * 2f) }
        pads.forEach { if (it.active) it.appear = min(1f, it.appear + dt * 3f); it.bump = max(0f, it.bump - dt * 5f) }
        baseShake = max(0f, baseShake - dt)
        castlePop = min(1f, castlePop + dt * 2f)
        walls.removeAll { it.dead }
    }

    private fun updateWaves(dt: Float) {
        if (!waveActive) {
            breakT -= dt
            // Once the last wave has started, breakT keeps falling but no further wave begins.
            if (breakT <= 0 && wave < def.waves.size) {
                wave++; waveActive = true
                val w = def.waves[wave - 1]; toSpawn = w.count; bossesLeft = w.bosses; spawnT = 0f
                waveTotal = w.count + w.bosses; waveKilled = 0
                banner = Lang.tr(if (wave == def.waves.size) "FINAL WAVE" else "WAVE %d").format(wave)
                bannerSub = Lang.tr(if (w.bosses > 0) "BOSS INCOMING!" else "DEFEND THE KEEP")
                bannerT = 2.2f; sfx.play(if (w.bosses > 0) "boss" else "horn", 0.8f)
            }
            return
        }
        val w = def.waves[wave - 1]
        // With all spawns done, the wave ends only when the enemy list is empty; dead enemies
        // count as present until updateEnemies removes them.
        if (toSpawn <= 0 && bossesLeft <= 0) {
            if (enemies.isEmpty()) {
                waveActive = false
                log("BAL m=${def.n} wave=$wave/${def.waves.size} base=${baseHp.toInt()}/${baseMax.toInt()} coins=$coins towers=${towers.size} walls=${walls.size} castle=$castleLvl t=${time.toInt()}")
                if (wave >= def.waves.size) { phase = Phase.WIN; phaseT = 0f; sfx.play("win"); confetti(); haptic(80)
                    log("BAL m=${def.n} WIN stars=${stars()} base=${baseHp.toInt()}/${baseMax.toInt()} t=${time.toInt()}") }
                else { breakT = 6f; banner = Lang.tr("WAVE %d CLEARED").format(wave); bannerSub = Lang.tr("Build more defenses!"); bannerT = 2f }
            }
            return
        }
        spawnT -= dt
        if (spawnT <= 0f) {
            // Bosses spawn when half the regular count remains or after all regulars. With count
            // 10 and 1 boss, the order is 5 regulars, the boss, then 5 regulars; with 2 bosses,
            // both come back to back at that point because toSpawn stays at 5. The next gap is
            // interval × 0.7–1.3, so an interval of 2 s gives 1.4–2.6 s.
            val boss = bossesLeft > 0 && (toSpawn == 0 || toSpawn == w.count / 2)
            spawn(w, boss)
            if (boss) bossesLeft-- else toSpawn--
            spawnT = w.interval * MathUtils.random(0.7f, 1.3f)
        }
    }

    private fun spawn(w: WaveDef, boss: Boolean) {
        val t = if (boss) EnemyType.BOSS else EnemyType.pick(def.n, wave)
        val e = Enemy(t)
        e.lat = MathUtils.random(-0.55f, 0.55f)
        e.stack = MathUtils.random(0f, 1.4f)               // queue formation
        // Speed and hp multiply the wave's base values by the type's factors; hp is also scaled by
        // the debug hpx value.
        e.speed = w.speed * MathUtils.random(0.94f, 1.06f) * t.speed
        e.maxHp = w.hp * t.hp * hpx
        e.hp = e.maxHp
        // Bosses get a fixed coin count and take 5 from the keep on arrival; knights take 2 and
        // all other types take 1.
        e.coins = if (boss) Missions.BOSS_COINS else w.coins * t.coins
        e.dmg = if (boss) 5f else if (t == EnemyType.KNIGHT) 2f else 1f
        enemies.add(e)
    }

    private fun updateHero(dt: Float) {
        val h = hero
        if (Debug.on("auto")) bot()
        val mv = h.move
        h.moving = mv.len2() > 0.01f
        if (h.moving) {
            // A stick shorter than 1 scales speed down: length 0.5 moves 2.6 units per second, and
            // full tilt moves 5.2.
            val sp = min(1f, mv.len()) * 5.2f
            val nx = (h.pos.x + mv.x / mv.len() * sp * dt).coerceIn(-10.5f, 10.5f)
            val nz = (h.pos.z + mv.y / mv.len() * sp * dt).coerceIn(-33.5f, 18.5f)
            fun dry(x: Float, z: Float) = lay.walkable(x, z)
            // The full step is tried first, then each axis alone, so the hero slides along
            // unwalkable edges instead of stopping dead.
            when {
                dry(nx, nz) -> { h.pos.x = nx; h.pos.z = nz }
                dry(nx, h.pos.z) -> h.pos.x = nx
                dry(h.pos.x, nz) -> h.pos.z = nz
            }
            // never walk into the keep — hold a ring around it
            val dx = h.pos.x - lay.basePos.x; val dz = h.pos.z - lay.basePos.z
            val dd = sqrt(dx * dx + dz * dz)
            // Inside radius 2, the hero is pushed out along the line from the keep centre; exactly
            // at the centre there is no direction, and the position is left as it is.
            if (dd < 2f && dd > 0.001f) { h.pos.x = lay.basePos.x + dx / dd * 2f; h.pos.z = lay.basePos.z + dz / dd * 2f }
            h.walkT += dt * 12f
        }
        h.groundY = if (lay.onBridge(h.pos.x, h.pos.z)) 0.03f else lay.h(h.pos.x, h.pos.z).coerceAtLeast(Layout.WATER_Y)

        // auto-attack nearest enemy in range
        h.cd -= dt; h.shootT = max(0f, h.shootT - dt)
        val target = nearest(h.pos, h.range)
        // The hero faces the target first, otherwise the move direction, otherwise keeps the
        // current yaw; turn() limits rotation to 720 degrees per second.
        val wantYaw = if (target != null) Layout.yaw(target.pos.x - h.pos.x, target.pos.z - h.pos.z)
                      else if (h.moving) Layout.yaw(mv.x, mv.y) else h.yaw
        h.yaw = turn(h.yaw, wantYaw, 720f * dt)
        // Only a target and an elapsed cooldown are needed; unlike towers, the hero fires before
        // it has finished turning toward the target.
        if (target != null && h.cd <= 0f) {
            h.cd = h.rate
            // The muzzle sits 0.4 ahead along yaw and 0.65 up.
            fire(false, tmp.set(h.pos).add(sinDeg(h.yaw) * 0.4f, 0.65f, cosDeg(h.yaw) * 0.4f), target, h.dmg)
            h.shootT = SHOOT_T
            sfx.play("shoot", 0.35f, MathUtils.random(0.9f, 1.15f))
        }
    }

    private fun updatePads(dt: Float) {
        val h = hero.pos
        // Uses a square test of ±0.95 on each axis around the pad centre; the first matching pad
        // in list order wins.
        val p = pads.firstOrNull { it.active && !it.done && abs(h.x - it.pos.x) < 0.95f && abs(h.z - it.pos.z) < 0.95f }
        // Switching pads restarts the dwell timer and drops any fractional coins left over.
        if (p != standPad) { standPad = p; standT = 0f; payAcc = 0f }
        if (p == null) return
        standT += dt
        // The 0.15 s dwell keeps a hero who is only crossing a pad from paying into it.
        if (standT < 0.15f) return
        if (coins <= 0 || p.left <= 0) return
        // the longer the hero stands on the pad, the faster coins fly (capped at 40/s)
        val rate = max(standT * 14f + 6f, p.def.cost / 1.6f).coerceAtMost(40f)
        payAcc += rate * dt
        // Each whole unit moves one coin from the purse into the pad's pending count; it only
        // counts as paid when the flying coin lands in updateCoins.
        while (payAcc >= 1f && coins > 0 && p.left > 0) {
            payAcc -= 1f; coins--; p.pending++
            val c = Coin(); c.state = 2; c.pad = p; c.t = 0f
            c.from.set(h).add(0f, 1f, 0f); c.pos.set(c.from); coinsList.add(c)
        }
    }

    private fun build(p: Pad) {
        // A built pad becomes done and inactive, while everBuilt lets the pads that depend on it
        // activate.
        p.done = true; p.everBuilt = true; p.active = false
        sfx.play("build", 0.9f); haptic(25)
        burst(tmp.set(p.buildPos).add(0f, 0.4f, 0f), Pal.woodLight, 16, 4f, 0.2f)
        burst(tmp.set(p.buildPos).add(0f, 0.2f, 0f), Pal.white, 10, 3f, 0.16f)
        when (p.def.kind) {
            // Tower damage starts at (castleLvl + 1) × towerDmg, so a tower built at keep level 2
            // deals 3 × towerDmg.
            Kind.TOWER -> { towers.add(Tower(p.buildPos.cpy()).apply { dmg = (castleLvl + 1f) * mods.towerDmg }) }
            // Wall hp grows with the wave number, so a wall built during wave 3 gets 45 + 3 × 8 =
            // 69.
            Kind.WALL -> { walls.add(Wall(p).apply { maxHp = 45f + wave * 8f; hp = maxHp }) }
            Kind.CASTLE -> {
                // Level 2 switches to castle2, and level 3 and above to castle3; from level 4 on,
                // the model stays the same and baseMax gains an extra 5.
                castleLvl++
                castle = ModelInstance(if (castleLvl >= 3) Models.castle3 else Models.castle2)
                if (castleLvl >= 4) baseMax += 5f
                castle.transform.setToTranslation(lay.basePos).rotate(Vector3.Y, lay.baseYaw)
                // Every upgrade adds 15 to baseMax and refills the keep to full.
                castlePop = 0f; baseMax += 15f; baseHp = baseMax
                // Each upgrade adds a flat heroDmg to hero damage, shortens the hero's cooldown by
                // 12%, and adds towerDmg to every existing tower.
                hero.dmg += mods.heroDmg; hero.rate *= 0.88f            // hero stronger
                towers.forEach { it.dmg += mods.towerDmg }              // towers stronger
                // Each upgrade adds up to five houses, limited by the free spots; with 8 spots and
                // 5 houses, it adds 3.
                val want = min(lay.houseSpots.size, houses.size + 5)
                for (i in houses.size until want) houses.add(House(lay.houseSpots[i], i))
                banner = Lang.tr("KEEP UPGRADED!"); bannerSub = Lang.tr("Hero & towers stronger"); bannerT = 2f
                sfx.play("upgrade", 0.9f)
            }
        }
        // Called after every build, so requirements that are now met activate their pads.
        refreshPads()
    }

    private fun updateEnemies(dt: Float) {
        val L = path.length
        val it = enemies.iterator()
        while (it.hasNext()) {
            val e = it.next()
            // Enemies marked dead by hit() or revive() leave the list here, on the frame after
            // they were marked.
            if (e.dead) { it.remove(); continue }
            e.flash = max(0f, e.flash - dt)
            // engage a wall ahead: enemies stack in front of it and chew it down
            val wall = walls.filter { !it.dead && it.pad.wallS > e.s - 0.2f }.minByOrNull { it.pad.wallS }
            // Example with wallS 20 and stack 1: regulars stop at 18.25 and bosses at 18.95, which
            // spreads the queue out in front of the wall.
            val stopAt = if (wall != null) wall.pad.wallS - 0.75f - e.stack * (if (e.boss) 0.3f else 1f) else Float.MAX_VALUE
            e.attacking = false
            // In any other phase, enemies neither advance nor attack, but they are still placed on
            // the path below.
            if (phase == Phase.PLAY || phase == Phase.MENU) {
                if (e.s >= stopAt && wall != null) {
                    e.attacking = true; e.atkT += dt
                    // The enemy deals one hit of type.wallDmg every 0.9 s while it is engaged.
                    if (e.atkT >= 0.9f) {
                        e.atkT = 0f; wall.hp -= e.type.wallDmg; wall.shake = 0.15f
                        if (MathUtils.randomBoolean(0.3f)) sfx.play("thud", 0.25f, MathUtils.random(0.8f, 1.2f))
                        if (wall.hp <= 0f) breakWall(wall)
                    }
                } else e.s += e.speed * dt
            }
            path.point(e.s, e.pos); path.dir(e.s, d2)
            // Offsets the enemy sideways along the path normal (−dir.y, dir.x) by lat; bosses use
            // only 30% of it.
            e.pos.add(-d2.y * (e.lat * (if (e.boss) 0.3f else 1f)), 0f, d2.x * (e.lat * (if (e.boss) 0.3f else 1f)))
            e.yaw = Layout.yaw(d2.x, d2.y)
            // At L − 1.6 the enemy is removed in every phase, but it only hurts the keep during
            // PLAY.
            if (e.s >= L - 1.6f) {
                it.remove()
                if (phase == Phase.PLAY) {
                    // The hit that takes baseHp to 0 or below clamps it to 0 and switches the
                    // phase to LOSE.
                    baseHp -= e.dmg; baseShake = 0.35f
                    sfx.play("basehit", 0.7f); haptic(if (e.boss) 60 else 20)
                    burst(tmp.set(e.pos).add(0f, 0.6f, 0f), Pal.red, 8, 3f, 0.15f)
                    waveKilled++
                    if (baseHp <= 0f) { baseHp = 0f
                        log("BAL m=${def.n} LOSE wave=$wave/${def.waves.size} towers=${towers.size} castle=$castleLvl t=${time.toInt()}")
                        phase = Phase.LOSE; phaseT = 0f; sfx.play("lose")
                        burst(tmp.set(lay.basePos).add(0f, 2f, 0f), Pal.stone, 40, 7f, 0.3f) }
                }
            }
        }
    }

    private fun breakWall(w: Wall) {
        w.dead = true
        sfx.play("break", 0.8f)
        burst(tmp.set(w.pad.buildPos).add(0f, 0.8f, 0f), Pal.wood, 26, 5f, 0.22f)
        // The pad becomes active again with nothing paid, so a rebuild costs the full price;
        // everBuilt stays true.
        w.pad.done = false; w.pad.active = true; w.pad.paid = 0; w.pad.pending = 0; w.pad.appear = 0f
    }

    private fun updateTowers(dt: Float) {
        for (t in towers) {
            t.cd -= dt
            val target = nearest(t.pos, t.range) ?: continue
            val want = Layout.yaw(target.pos.x - t.pos.x, target.pos.z - t.pos.z)
            t.yaw = turn(t.yaw, want, 400f * dt)
            // Towers fire only once they are within 20 degrees of the target's bearing, turning at
            // up to 400 degrees per second.
            if (t.cd <= 0f && abs(angleDiff(t.yaw, want)) < 20f) {
                t.cd = t.rate; t.recoil = 1f
                // The bolt starts 0.6 ahead and 0.4 above the tower-top height.
                fire(true, tmp.set(t.pos).add(sinDeg(t.yaw) * 0.6f, Models.towerTop + 0.4f, cosDeg(t.yaw) * 0.6f), target, t.dmg)
                sfx.play("bolt", 0.3f, MathUtils.random(0.9f, 1.1f))
            }
        }
    }

    private fun fire(bolt: Boolean, from: Vector3, target: Enemy, dmg: Float) {
        val s = Shot(bolt); s.from.set(from); s.pos.set(from); s.target = target; s.dmg = dmg
        s.tgt.set(target.pos).add(0f, target.scale * 0.5f, 0f)
        // Flight time is distance divided by speed (22 for tower bolts, 18 for hero shots), with a
        // minimum of 0.12 s; a 9-unit bolt takes about 0.41 s.
        s.dur = max(0.12f, from.dst(s.tgt) / (if (bolt) 22f else 18f))
        shots.add(s)
    }

    private fun updateShots(dt: Float) {
        val it = shots.iterator()
        while (it.hasNext()) {
            val s = it.next()
            // Shots follow a living target; if it dies in flight, the aim point freezes and the
            // shot lands without dealing damage.
            s.target?.let { if (!it.dead) s.tgt.set(it.pos).add(0f, it.scale * 0.5f, 0f) }
            s.t += dt
            val k = (s.t / s.dur).coerceAtMost(1f)
            tmp2.set(s.pos)
            s.pos.set(s.from).lerp(s.tgt, k)
            // The arc peaks at k = 0.5 with height dur × 1.6, so longer shots fly higher; a 0.41 s
            // bolt rises about 0.66.
            s.pos.y += sin(MathUtils.PI * k) * s.dur * 1.6f     // arc
            // tmp2 becomes the step just travelled, and the instance points its Z axis along it;
            // this is skipped when the shot did not move.
            tmp2.sub(s.pos).scl(-1f)
            if (!tmp2.isZero(1e-5f)) s.inst.transform.setToRotation(Vector3.Z, tmp2.nor()).setTranslation(s.pos)
            if (k >= 1f) { it.remove(); s.target?.let { t -> if (!t.dead) hit(t, s.dmg, s.bolt) } }
        }
    }

    private fun hit(e: Enemy, dmg: Float, bolt: Boolean) {
        e.hp -= dmg; e.flash = 0.1f
        burst(tmp.set(e.pos).add(0f, e.scale * 0.5f, 0f), Pal.white, if (bolt) 5 else 3, 2.5f, 0.09f)
        // The !dead check lets only the first lethal hit count the kill and drop coins.
        if (e.hp <= 0f && !e.dead) {
            e.dead = true; kills++; waveKilled++
            sfx.play(if (e.boss) "bossdie" else "pop", if (e.boss) 1f else 0.45f, MathUtils.random(0.85f, 1.2f))
            burst(tmp.set(e.pos).add(0f, e.scale * 0.5f, 0f), Pal.red, if (e.boss) 30 else 9, if (e.boss) 6f else 3.5f, if (e.boss) 0.25f else 0.14f)
            repeat(e.coins) { dropCoin(e.pos, e.boss) }
        } else sfx.play("hit", 0.18f, MathUtils.random(0.9f, 1.2f))
    }

    private fun dropCoin(at: Vector3, big: Boolean) {
        val c = Coin(); c.pos.set(at).add(0f, 0.6f, 0f)
        val sp = if (big) 3.5f else 1.8f
        // Sideways speed reaches up to 3.5 for bosses and 1.8 otherwise; upward speed is 4 to 6.5.
        c.vel.set(MathUtils.random(-sp, sp), MathUtils.random(4f, 6.5f), MathUtils.random(-sp, sp))
        coinsList.add(c)
    }

    private fun updateCoins(dt: Float) {
        val h = hero.pos
        var ground = 0
        val it = coinsList.iterator()
        while (it.hasNext()) {
            val c = it.next(); c.t += dt
            // coin states: 0 = on the ground, 1 = flying to the hero, 2 = flying to a pad
            when (c.state) {
                0 -> {
                    ground++
                    c.vel.y -= 20f * dt; c.pos.mulAdd(c.vel, dt)
                    // Ground coins fall at 20 units/s²; on landing, they bounce with 35% of their
                    // vertical speed and keep 55% of their horizontal speed.
                    val floor = (if (lay.onBridge(c.pos.x, c.pos.z)) 0.03f else lay.h(c.pos.x, c.pos.z).coerceAtLeast(Layout.WATER_Y)) + 0.05f
                    if (c.pos.y < floor) { c.pos.y = floor; if (c.vel.y < 0f) { c.vel.y *= -0.35f; c.vel.x *= 0.55f; c.vel.z *= 0.55f } }
                    // The clamp box is slightly larger than the hero's movement bounds.
                    c.pos.x = c.pos.x.coerceIn(-10.7f, 10.7f); c.pos.z = c.pos.z.coerceIn(-33.7f, 18.7f)
                    c.spin += dt * 200f * (abs(c.vel.y) / 6f)
                    val magnet = if (phase == Phase.PLAY) mods.magnet else 99f   // full-range magnet outside play
                    // A coin must have existed for 0.45 s before the magnet can pull it; distance
                    // is measured to a point 0.3 above the hero's position.
                    if (c.t > 0.45f && c.pos.dst2(h.x, h.y + 0.3f, h.z) < magnet * magnet) { c.state = 1; c.t = 0f; c.from.set(c.pos) }
                }
                1 -> {
                    // The flight to the hero takes 0.22 s on an ease-in curve with a 0.8 hop, and
                    // the coin counts only when it arrives.
                    val k = (c.t / 0.22f).coerceAtMost(1f)
                    tmp.set(h).add(0f, 0.8f, 0f)
                    c.pos.set(c.from).lerp(tmp, Interpolation.pow2In.apply(k))
                    c.pos.y += sin(MathUtils.PI * k) * 0.8f
                    c.spin += dt * 900f
                    if (k >= 1f) { it.remove(); coins++; sfx.play("coin", 0.35f, MathUtils.random(0.95f, 1.25f)) }
                }
                2 -> {
                    val p = c.pad!!
                    // The flight to a pad takes 0.28 s. On arrival the coin moves from pending to
                    // paid, and the pay sound's pitch rises from 0.9 toward 1.5 as paid nears the
                    // cost.
                    val k = (c.t / 0.28f).coerceAtMost(1f)
                    tmp.set(p.pos).add(0f, 0.1f, 0f)
                    c.pos.set(c.from).lerp(tmp, k); c.pos.y += sin(MathUtils.PI * k) * 1.4f
                    c.spin += dt * 900f
                    if (k >= 1f) {
                        it.remove(); p.pending--; p.paid++; p.bump = 1f
                        sfx.play("pay", 0.3f, 0.9f + (p.paid.toFloat() / p.def.cost) * 0.6f)
                        // The pad builds when paid reaches its cost; the !done check prevents a
                        // second build.
                        if (p.paid >= p.def.cost && !p.done) build(p)
                    }
                }
            }
        }
        // perf: if too many coins on the ground, the oldest flies to you early (bounded load)
        if (ground > 220) coinsList.firstOrNull { it.state == 0 }?.let { it.state = 1; it.t = 0f; it.from.set(it.pos) }
    }

    fun burst(at: Vector3, c: Color, n: Int, speed: Float, size: Float) {
        repeat(n) {
            // Returns from the whole burst once more than 260 particles exist, so a burst can be
            // cut short.
            if (parts.size > 260) return
            val p = Particle()
            p.pos.set(at)
            // Picks a random direction with an upward bias, normalises it, then scales it to
            // 40–100% of speed.
            p.vel.set(MathUtils.random(-1f, 1f), MathUtils.random(0.3f, 1.3f), MathUtils.random(-1f, 1f)).nor().scl(MathUtils.random(0.4f, 1f) * speed)
            p.max = MathUtils.random(0.35f, 0.7f); p.life = p.max
            p.size = MathUtils.random(0.6f, 1.3f) * size
            p.color.set(c)
            parts.add(p)
        }
    }

    private fun confetti() {
        val cols = arrayOf(Pal.gold, Pal.blueLight, Pal.white, Pal.redLight)
        // Six bursts of 25 particles above the keep, at rising heights, cycling through four
        // colours.
        for (i in 0..5) burst(tmp.set(lay.basePos).add(MathUtils.random(-3f, 3f), 3f + i * 0.3f, MathUtils.random(-3f, 3f)), cols[i % 4], 25, 7f, 0.16f)
    }

    private fun waterfallFx(dt: Float) {
        fallT += dt
        // Emits one particle per 0.045 s of elapsed time, about 22 per second, and carries the
        // remainder over: a dt of 0.1 emits 2 and keeps 0.01.
        while (fallT > 0.045f) {
            fallT -= 0.045f
            // The waterfall stops at 240, below the 260 limit in burst(), which leaves room for
            // effect particles.
            if (parts.size > 240) return
            val p = Particle()
            p.floor = false       // runs down the rapids — no ground bounce
            // spawn inside the river mouth (under the waterfall drop point)
            p.pos.set(Level.X_MAX + MathUtils.random(0.4f, 0.8f), Layout.WATER_Y + MathUtils.random(-0.05f, 0.15f), lay.fallZ + MathUtils.random(-1.4f, 1.4f))
            p.vel.set(MathUtils.random(2.5f, 4.2f), MathUtils.random(0.3f, 1.4f), MathUtils.random(-0.5f, 0.5f))
            p.max = MathUtils.random(0.7f, 1.3f); p.life = p.max
            p.size = MathUtils.random(0.08f, 0.17f)
            p.color.set(if (MathUtils.randomBoolean(0.6f)) Pal.white else FALL_BLUE)
            parts.add(p)
        }
    }

    private fun updateParticles(dt: Float) {
        val it = parts.iterator()
        while (it.hasNext()) {
            val p = it.next(); p.life -= dt
            if (p.life <= 0f) { it.remove(); continue }
            // Particles fall at 14 units/s²; floor particles bounce at y 0.05, keeping 30% of
            // their vertical and 70% of their horizontal speed.
            p.vel.y -= 14f * dt; p.pos.mulAdd(p.vel, dt)
            if (p.floor && p.pos.y < 0.05f) { p.pos.y = 0.05f; p.vel.y *= -0.3f; p.vel.x *= 0.7f; p.vel.z *= 0.7f }
        }
    }

    // ---------------- helpers ----------------
    fun nearest(from: Vector3, range: Float): Enemy? {
        // Starts from range squared, so only enemies strictly inside range qualify; on a tie, the
        // earlier enemy is kept.
        var best: Enemy? = null; var bd = range * range
        for (e in enemies) if (!e.dead) { val d = e.pos.dst2(from); if (d < bd) { bd = d; best = e } }
        return best
    }

    // Gives the signed shortest turn from a to b, in −180..180. For a = 350 and b = 10, (10 − 350)
    // % 360 is −340, and adding 360 gives 20.
    private fun angleDiff(a: Float, b: Float): Float { var d = (b - a) % 360f; if (d > 180f) d -= 360f; if (d < -180f) d += 360f; return d }
    // Moves a toward b by at most maxStep degrees; the result is not wrapped into 0..360.
    private fun turn(a: Float, b: Float, maxStep: Float) = a + angleDiff(a, b).coerceIn(-maxStep, maxStep)

    // testing bot — walks to the pad it can afford, then to free coins, then defends
    private fun bot() {
        val h = hero.pos
        val tgt = Vector3()
        // top priority: an affordable pad; rebuilding a broken wall comes last
        val want = pads.filter { it.active && !it.done }
            .minWithOrNull(compareBy({ if (it.def.kind == Kind.WALL && it.everBuilt) 1 else 0 }, { it.def.id }))
        // Among active pads, the bot prefers first builds over rebuilding a broken wall, then the
        // lowest id. It heads there only if its gold covers what is left, or if it already stands
        // there with some gold.
        val pad = if (want != null && (coins >= want.left || (standPad == want && coins > 0))) want else null
        // Targets the nearest ground coin that is older than 0.4 s and lies on walkable ground.
        val coin = coinsList.filter { it.state == 0 && it.t > 0.4f && lay.walkable(it.pos.x, it.pos.z) }.minByOrNull { it.pos.dst2(h) }
        val enemy = enemies.filter { !it.dead }.maxByOrNull { it.s }
        when {
            pad != null -> tgt.set(pad.pos)
            coin != null -> tgt.set(coin.pos)
            // Within 3.5 of the enemy whose s is largest, the bot stays put and lets auto-attack
            // do the work.
            enemy != null -> { tgt.set(enemy.pos); if (tgt.dst(h) < 3.5f) tgt.set(h) }
            else -> path.point(path.length - 4f, tgt)
        }
        // river ferry: never steer straight through the water — go to the nearest BRIDGE mouth,
        // cross, then continue to the real target on the other bank
        if (lay.riverSide(h.x, h.z) != lay.riverSide(tgt.x, tgt.z) && !lay.onBridge(h.x, h.z)) {
            // The bridge ends lie 3 units to either side of bridgePos along bridgeYaw.
            val dx = sinDeg(lay.bridgeYaw) * 3f; val dz = cosDeg(lay.bridgeYaw) * 3f
            val e1 = Vector3(lay.bridgePos.x - dx, 0f, lay.bridgePos.z - dz)
            val e2 = Vector3(lay.bridgePos.x + dx, 0f, lay.bridgePos.z + dz)
            val near = if (lay.riverSide(e1.x, e1.z) == lay.riverSide(h.x, h.z)) e1 else e2
            tgt.set(if (near.dst(h) < 0.6f) lay.bridgePos else near)   // at the mouth → step onto the bridge
        } else if (lay.onBridge(h.x, h.z) && lay.riverSide(h.x, h.z) != lay.riverSide(tgt.x, tgt.z)) {
            // on the bridge → head for the bridge end on the target's bank
            val dx = sinDeg(lay.bridgeYaw) * 3f; val dz = cosDeg(lay.bridgeYaw) * 3f
            val e1 = Vector3(lay.bridgePos.x - dx, 0f, lay.bridgePos.z - dz)
            val e2 = Vector3(lay.bridgePos.x + dx, 0f, lay.bridgePos.z + dz)
            tgt.set(if (lay.riverSide(e1.x, e1.z) == lay.riverSide(tgt.x, tgt.z)) e1 else e2)
        }
        // Under 0.25 away the hero stops; otherwise the stick becomes a unit vector, which means
        // full speed.
        hero.move.set(tgt.x - h.x, tgt.z - h.z)
        if (hero.move.len() < 0.25f) hero.move.setZero() else hero.move.nor()
    }

    // ---------------- drawing ----------------
    private fun near(cx: Float, cz: Float, p: Vector3, r: Float) = abs(p.x - cx) < 14f + r && p.z - cz < 16f + r && cz - p.z < 30f + r

    // Fills out for one pass. The shadow pass skips pads, coins, shots, particles and the flash
    // colour. Transforms are rebuilt on every call, so the castle's shake jitter changes each
    // time.
    fun collect(out: Array<ModelInstance>, shadow: Boolean, cx: Float, cz: Float) {
        // castle + houses
        val cp = Interpolation.swingOut.apply(castlePop)
        // swingOut overshoots briefly while castlePop runs from 0 to 1 after an upgrade.
        castle.transform.setToTranslation(lay.basePos).rotate(Vector3.Y, lay.baseYaw).scale(cp, cp, cp)
        if (baseShake > 0f) castle.transform.trn(MathUtils.random(-0.08f, 0.08f), 0f, MathUtils.random(-0.08f, 0.08f))
        if (near(cx, cz, lay.basePos, 4f)) out.add(castle)
        for (h in houses) {
            val k = Interpolation.swingOut.apply(h.pop)
            h.inst.transform.setToTranslation(h.pos).rotate(Vector3.Y, h.yaw).scale(k, k, k)
            if (near(cx, cz, h.pos, 1f)) out.add(h.inst)
        }
        // hero — animated clip (walk / idle / one-shot shoot); procedural bob and tilt when no clip
        val h = hero
        val hm = when {
            // Shoot clip progress is 1 − shootT/SHOOT_T, which runs from 0 to 1 over the shoot
            // window.
            h.shootT > 0f && Anim.heroShoot != null -> Anim.heroShoot!!.once(1f - h.shootT / SHOOT_T)
            h.moving && Anim.heroWalk != null -> Anim.heroWalk!!.at(h.walkT / 12f)
            !h.moving && Anim.heroIdle != null -> Anim.heroIdle!!.at(time)
            else -> null
        }
        val hi = h.flip.of(hm)
        val anim = hm != null
        // The procedural bob and tilt apply only when no clip is available.
        val bob = if (anim) 0f else if (h.moving) abs(sin(h.walkT)) * 0.12f else sin(time * 3f) * 0.02f
        val tilt = if (anim || !h.moving) 0f else sin(h.walkT) * 7f
        hi.transform.setToTranslation(h.pos.x, h.groundY + bob, h.pos.z).rotate(Vector3.Y, h.yaw)
            .rotate(Vector3.Z, tilt).scale(Models.heroScale, Models.heroScale, Models.heroScale)
        out.add(hi)
        // enemies — animated clip when available, otherwise procedural bob and tilt.
        // The hit flash sets the emissive to 0.7 at most, so it never blows out to white.
        for (e in enemies) {
            if (!near(cx, cz, e.pos, 1f)) continue
            val clip = if (e.attacking) Anim.attackOf(e.type) else Anim.walkOf(e.type)
            // loop rate follows ground speed relative to the type's walk reference, clamped to 0.6–1.6
            val rate = (e.speed / e.type.walkRef).coerceIn(0.6f, 1.6f)
            val em = clip?.at(time * rate + e.phase)
            val ei = e.flip.of(em)
            val t = time * (if (e.boss) 6f else 10f) + e.phase
            // Without a clip, attackers bob and pitch about X at 0.8× the cycle, while walkers
            // sway about Z.
            val b = when { em != null -> 0f; e.attacking -> abs(sin(t * 0.8f)) * 0.1f; else -> abs(sin(t)) * 0.08f }
            val tl = when { em != null -> 0f; e.attacking -> sin(t * 0.8f) * 18f; else -> sin(t) * 8f }
            ei.transform.setToTranslation(e.pos.x, b, e.pos.z).rotate(Vector3.Y, e.yaw)
            ei.transform.rotate(if (e.attacking) Vector3.X else Vector3.Z, tl)
            ei.transform.scale(e.scale, e.scale, e.scale)
            // Skipped in the shadow pass, which leaves the emissive colour as the colour pass last
            // set it.
            if (!shadow) e.emissive.color.set(if (e.flash > 0f) 0.7f else 0f, if (e.flash > 0f) 0.7f else 0f, if (e.flash > 0f) 0.7f else 0f, 1f)
            out.add(ei)
        }
        // towers
        for (t in towers) {
            if (!near(cx, cz, t.pos, 2f)) continue
            val k = Interpolation.swingOut.apply(t.pop)
            t.base.transform.setToTranslation(t.pos).scale(k, k, k)
            val rc = t.recoil * 0.15f
            // The top sits at towerTop scaled by pop, turns to yaw, is pushed back by up to 0.15
            // from recoil, and is drawn at 85% of the base's size.
            t.top.transform.setToTranslation(t.pos.x, Models.towerTop * k, t.pos.z).rotate(Vector3.Y, t.yaw).translate(0f, 0f, -rc).scale(k * 0.85f, k * 0.85f, 0.85f * k)
            out.add(t.base); out.add(t.top)
        }
        // walls
        for (w in walls) {
            val p = w.pad.buildPos
            if (!near(cx, cz, p, 2f)) continue
            val k = Interpolation.swingOut.apply(w.pop)
            val sh = if (w.shake > 0f) MathUtils.random(-0.06f, 0.06f) else 0f
            // Walls grow only vertically as they pop in.
            w.inst.transform.setToTranslation(p.x + sh, 0f, p.z).rotate(Vector3.Y, buildYaw(w)).scale(1f, k, 1f)
            out.add(w.inst)
        }
        // the shadow pass stops here: no pads, coins, shots or particles
        if (shadow) return
        // pads
        for (p in pads) {
            if (!p.active || p.done) continue
            if (!near(cx, cz, p.pos, 1f)) continue
            // bump adds up to 6% extra width each time a coin lands on the pad.
            val k = Interpolation.swingOut.apply(p.appear) * (1f + p.bump * 0.06f)
            p.inst.transform.setToTranslation(p.pos).scale(k, 1f, k)
            out.add(p.inst)
            // Coins in flight count half: paid 4, pending 2 and cost 10 give 0.5. The bar starts
            // 0.82 × k ahead in Z and extends back by up to 1.64 × k.
            val frac = (p.paid + p.pending * 0.5f) / p.def.cost
            if (frac > 0f) {
                p.fill.transform.setToTranslation(p.pos.x, 0f, p.pos.z + 0.82f * k).scale(k, 1f, -1.64f * frac * k)
                out.add(p.fill)
            }
        }
        // coins + shots + particles
        for (c in coinsList) {
            if (!near(cx, cz, c.pos, 0.5f)) continue
            // Coins resting on the ground lie flat; moving coins also tumble about X.
            c.inst.transform.setToTranslation(c.pos).rotate(Vector3.Y, c.spin * 0.5f).rotate(Vector3.X, if (c.state == 0 && abs(c.vel.y) < 0.5f) 0f else c.spin)
            out.add(c.inst)
        }
        for (s in shots) out.add(s.inst)
        // ci counts the pool instances used in this pass, starting again from 0 on every call.
        var ci = 0
        for (p in parts) {
            if (!near(cx, cz, p.pos, 0.5f)) continue
            if (ci >= cubePool.size) cubePool.add(ModelInstance(Models.cube))
            val inst = cubePool[ci++]
            // Cubes shrink as their life runs out, but never below 20% of their size.
            val k = p.size * (p.life / p.max).coerceAtLeast(0.2f)
            inst.transform.setToTranslation(p.pos).rotate(Vector3.Y, p.life * 400f).scale(k, k, k)
            (inst.materials[0].get(ColorAttribute.Diffuse) as ColorAttribute).color.set(p.color)
            out.add(inst)
        }
    }

    private fun buildYaw(w: Wall) = w.pad.buildYaw

    fun log(msg: String) = Gdx.app.log("CK", msg)
}
