/*
 * Builds every 3D model the game draws once and keeps each in one shared list, so dispose() can
 * release them together. init() builds stylized fallbacks from coloured primitives through
 * build(), whose block receives a VB wrapping a single triangle part. Where Ckm.model returns a
 * ready model for a name, init() uses that model instead and adds it to the same list. init() must
 * run before any lateinit model field is read, and dispose() frees every model before telling Ckm
 * to forget its textures. height() caches the top of each model's bounding box, and init() adjusts
 * the scale and tower-top fields when ready models are used.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.VertexAttributes.Usage
import com.badlogic.gdx.graphics.g3d.Material
import com.badlogic.gdx.graphics.g3d.Model
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.graphics.g3d.attributes.IntAttribute
import com.badlogic.gdx.graphics.g3d.utils.ModelBuilder
import com.badlogic.gdx.math.collision.BoundingBox
import kotlin.math.cos
import kotlin.math.sin

/**
 * Tüm oyun modelleri — Ckm'de hazır model varsa o kullanılır, yoksa kutu/silindir
 * stilize şekiller koddan üretilir. Modeller bir kez oluşturulup instance'lara paylaşılır.
 */
object Models {

    // tüm modeller: tek yerde dispose edilir
    private val all = mutableListOf<Model>()
    /**
     * Registers a Model so that dispose() releases it as well; init() uses it for the ready
     * ballista and wall models.
     */
    fun own(m: Model) { all.add(m) }
    /**
     * Cache for height(), keyed by the Model instance, so the bounding box is computed only on the
     * first call for each model.
     */
    private val heights = HashMap<Model, Float>()

    /** Modelin sınır kutusunun üst y değeri (önbellekli). */
    fun height(m: Model): Float =
        heights.getOrPut(m) { m.calculateBoundingBox(BoundingBox()).max.y }

    /**
     * Set only by init(); reading any of these before init() runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var hero: Model; lateinit var enemy: Model; lateinit var boss: Model
    lateinit var towerBase: Model; lateinit var ballista: Model; lateinit var wall: Model
    lateinit var arrow: Model; lateinit var bolt: Model
    lateinit var coin: Model; lateinit var castle1: Model; lateinit var castle2: Model; lateinit var castle3: Model
    lateinit var pad: Model; lateinit var padFill: Model; lateinit var ring: Model
    lateinit var house: Model; lateinit var house2: Model; lateinit var house3: Model; lateinit var cube: Model
    /** hero/enemy/boss ölçekleri — hazır model yüklenince 1'e iner. */
    var heroScale = 1.35f;  var enemyScale = 1f;  var bossScale = 1.9f
    /**
     * 1.86 belongs to the built tower base; init() lowers it to 1.59 when a ready tower model
     * replaces that base, so towerTop follows whichever base is in use.
     */
    var towerTop = 1.86f    // kule tepesinin zemin-üstü yüksekliği

    // Ortak köşe niteliği tanımı --- Position + ColorPacked + Normal
    val ATTR = (Usage.Position or Usage.ColorPacked or Usage.Normal).toLong()

    /** Ckm'de [name] modeli varsa onu sahiplenir, yoksa [fallback] ile üretir. */
    private fun ck(name: String, fallback: () -> Model): Model =
        Ckm.model(name)?.also { all.add(it) } ?: fallback()

    /**
     * Starts a ModelBuilder and creates one part named "m" of triangles with ATTR vertices. The
     * block adds geometry through a VB wrapping that part, and then the builder is ended and the
     * resulting Model is recorded in all. The material's diffuse colour is white, so the visible
     * colours come from the packed vertex colours.
     */
    fun build(cull: Boolean = true, block: VB.() -> Unit): Model {
        val mb = ModelBuilder()
        mb.begin()
        val mat = Material(ColorAttribute.createDiffuse(Color.WHITE))
        // With cull set to false the material turns off face culling, so faces are drawn from both
        // sides; padFill and ring are built this way.
        if (!cull) mat.set(IntAttribute.createCullFace(GL20.GL_NONE))   // çift taraflı
        // A single part holds all of the geometry, so the whole model shares one material.
        val part = mb.part("m", GL20.GL_TRIANGLES, ATTR, mat)
        block(VB(part))
        return mb.end().also { all.add(it) }
    }

    /**
     * The ready hero, enemy, boss, tower, ballista and wall models are looked up only after their
     * fallbacks are built. Each built fallback therefore stays in all and is still released by
     * dispose().
     */
    fun init() {
        hero = build {
            // bacaklar
            box(Pal.blueDark, -0.10, 0.16, 0, 0.14, 0.32, 0.16)
            box(Pal.blueDark, 0.10, 0.16, 0, 0.14, 0.32, 0.16)
            // gövde (zırh) ve kemer
            cyl(Pal.blue, 0, 0.52, 0, 0.46, 0.46, 0.40, 8)
            cyl(Pal.wood2, 0, 0.36, 0, 0.48, 0.07, 0.42, 8)
            box(Pal.gold, 0, 0.36, 0.20, 0.10, 0.08, 0.04)            // pafta
            // pelerin (arkada)
            box(Pal.blueDark, 0, 0.55, -0.20, 0.46, 0.56, 0.06, 0, 8)
            // kafa
            sphere(Pal.skin, 0, 0.95, 0, 0.36, 0.36, 0.36, 10, 8)
            box(Pal.dark, -0.07, 0.97, 0.17, 0.05, 0.07, 0.02)           // gözler
            box(Pal.dark, 0.07, 0.97, 0.17, 0.05, 0.07, 0.02)
            // taç
            cyl(Pal.gold, 0, 1.12, 0, 0.32, 0.10, 0.32, 10)
            // Five crown spikes sit 72 degrees apart (0, 72, 144, 216 and 288) on a circle of
            // radius 0.13 around the head axis, with sin giving x and cos giving z.
            for (i in 0 until 5) {
                val a = Math.toRadians(i * 72.0)
                cone(Pal.gold, sin(a) * 0.13, 1.22, cos(a) * 0.13, 0.08, 0.13, 0.08, 4)
            }
            // sağ kol + kılıç
            box(Pal.skin, 0.25, 0.55, 0.10, 0.10, 0.10, 0.22)
            box(Pal.wood, 0.20, 0.60, 0.30, 0.08, 0.08, 0.50)
            box(Pal.wood2, 0.20, 0.62, 0.50, 0.56, 0.05, 0.06)          // çapraz
            box(Pal.stoneLight, 0.20, 0.66, 0.40, 0.03, 0.03, 0.40)
        }
        enemy = build {
            // yaratık-asker: bacaklar, gövde, boynuz, silah
            box(Pal.redDark, -0.09, 0.14, 0, 0.13, 0.28, 0.14)
            box(Pal.redDark, 0.09, 0.14, 0, 0.13, 0.28, 0.14)
            cyl(Pal.red, 0, 0.45, 0, 0.42, 0.40, 0.36, 8)
            cyl(Pal.redDark, 0, 0.30, 0, 0.44, 0.06, 0.38, 8)
            sphere(Pal.skin, 0, 0.80, 0, 0.30, 0.30, 0.30, 8, 6)
            sphere(Pal.red, 0, 0.86, -0.01, 0.34, 0.24, 0.34, 8, 5)
            // boynuz
            cone(Pal.redDark, 0, 1.02, 0, 0.08, 0.14, 0.08, 4)
            box(Pal.dark, -0.06, 0.79, 0.14, 0.04, 0.05, 0.02)
            box(Pal.dark, 0.06, 0.79, 0.14, 0.04, 0.05, 0.02)
            // silah (mızrak/balta)
            box(Pal.stoneLight, 0.24, 0.55, 0.18, 0.05, 0.05, 0.50, 0, -20)
            box(Pal.redDark, -0.24, 0.45, 0.06, 0.06, 0.32, 0.28)        // kalkan
        }
        boss = build {
            // şişman büyük ork + devasa balta
            box(Pal.ogre, -0.20, 0.25, 0, 0.26, 0.50, 0.30)
            box(Pal.ogre, 0.20, 0.25, 0, 0.26, 0.50, 0.30)
            box(Pal.red, 0, 0.85, 0, 0.90, 0.75, 0.60)                   // zırh
            sphere(Pal.ogre, 0, 0.82, 0.18, 0.70, 0.62, 0.40, 8, 6)      // göbek
            box(Pal.redDark, 0, 0.50, 0, 0.94, 0.12, 0.64)
            sphere(Pal.ogre, 0, 1.45, 0.05, 0.50, 0.46, 0.46, 8, 6)      // kafa
            sphere(Pal.redDark, 0, 1.56, 0.02, 0.54, 0.34, 0.50, 8, 5)
            cone(Pal.stoneLight, -0.20, 1.72, 0, 0.10, 0.22, 0.10, 4, rz = 25)
            cone(Pal.stoneLight, 0.20, 1.72, 0, 0.10, 0.22, 0.10, 4, rz = -25)
            box(Pal.dark, -0.10, 1.46, 0.26, 0.07, 0.06, 0.02)
            box(Pal.dark, 0.10, 1.46, 0.26, 0.07, 0.06, 0.02)
            cyl(Pal.ogre, -0.55, 0.90, 0.05, 0.22, 0.70, 0.22, 6, rz = -12)
            cyl(Pal.ogre, 0.55, 0.90, 0.12, 0.22, 0.70, 0.22, 6, rz = 12)
            cone(Pal.wood, 0.62, 0.95, 0.45, 0.32, 1.10, 0.32, 6, rx = 70)  // balta sapı
        }
        // hazır modeller varsa programatik yedeğin yerine geçer
        Ckm.model("hero_idle")?.let { all.add(it); hero = it; heroScale = 1.0f }
        // Each ready model found here also resets its scale to 1, because the larger hero and boss
        // scales apply only to the built fallbacks.
        Ckm.model("soldier_idle")?.let { all.add(it); enemy = it; enemyScale = 1.0f }
        Ckm.model("boss_idle")?.let { all.add(it); boss = it; bossScale = 1.0f }
        towerBase = build {
            cyl(Pal.stone, 0, 0.8, 0, 1.25, 1.6, 1.25, 6)
            cyl(Pal.stoneLight, 0, 1.66, 0, 1.45, 0.16, 1.45, 6)
            cyl(Pal.stoneDark, 0, 0.08, 0, 1.4, 0.16, 1.4, 6)
            box(Pal.woodLight, 0, 1.8, 0, 1.3, 0.12, 1.3)
            box(Pal.blue, 0, 1.0, 0.64, 0.4, 0.6, 0.04)                  // branda pano
            cone(Pal.blue, 0, 0.62, 0.64, 0.4, 0.18, 0.04, 3, rx = 180) // pankart
            box(Pal.dark, 0.35, 0.55, 0.55, 0.14, 0.25, 0.04, 30)        // kapı
        }
        Ckm.model("tower")?.let { all.add(it); towerBase = it; towerTop = 1.59f }
        ballista = build {
            box(Pal.wood2, 0, 0.12, 0, 0.36, 0.24, 0.6)                  // kaide
            box(Pal.wood, 0, 0.3, 0.05, 0.14, 0.14, 0.9)                 // kızak
            box(Pal.wood2, -0.35, 0.32, 0.4, 0.7, 0.08, 0.1, -18)        // yay kolları
            box(Pal.wood2, 0.35, 0.32, 0.4, 0.7, 0.08, 0.1, 18)
            box(Pal.white, 0, 0.33, 0.16, 1.2, 0.02, 0.02)               // kiriş
            box(Pal.stoneLight, 0, 0.4, 0.25, 0.05, 0.05, 0.85)          // yüklü cıvata
            cone(Pal.stoneDark, 0, 0.4, 0.72, 0.1, 0.16, 0.1, 4, rx = 90)
        }
        wall = build {
            // 7 kazıklı çit, renkler dönüşümlü
            for (i in 0 until 7) {
                // Picket x runs from -1.5 at i = 0 to 1.5 at i = 6 in steps of 0.5; even indices
                // use Pal.wood and odd ones Pal.woodLight.
                val x = -1.5 + i * 0.5
                val c = if (i % 2 == 0) Pal.wood else Pal.woodLight
                cyl(c, x, 0.7, 0, 0.36, 1.4, 0.36, 7)
                cone(c, x, 1.55, 0, 0.36, 0.3, 0.36, 7)
            }
            box(Pal.wood2, 0, 0.95, 0.2, 3.3, 0.14, 0.1)                 // yatay kuşaklar
            box(Pal.wood2, 0, 0.45, 0.2, 3.3, 0.14, 0.1)
        }
        // Unlike ck(), this lookup happens after the fallback is already built, so both the
        // fallback and the ready model end up in all.
        Ckm.model("ballista")?.let { own(it); ballista = it }
        Ckm.model("wall")?.let { own(it); wall = it }
        // ck() adds a found model to all itself, and a fallback is added by build(), so each
        // castle enters the list exactly once either way.
        castle1 = ck("castle1") { build { castle(1) } }
        castle2 = ck("castle2") { build { castle(2) } }
        castle3 = ck("castle3") { build { castle(3) } }
        // köy evleri: hazır model yoksa programatik yedek
        house = ck("house_a") { build { houseShape(Pal.roofRed) } }
        house2 = ck("house_b") { build { houseShape(Pal.blueDark) } }
        // When house_c is missing, house3 shares the house model without adding it to all again,
        // so dispose() does not release that model twice.
        house3 = Ckm.model("house_c")?.also { all.add(it) } ?: house   // 3. çeşit (yedek: house_a)
        coin = ck("coin") {
            build {
                // altın sikke
                cyl(Pal.goldDark, 0, 0, 0, 0.34, 0.07, 0.34, 10)
                cyl(Pal.gold, 0, 0.02, 0, 0.26, 0.05, 0.26, 10)
            }
        }
        // mermiler — ok: ince mil+uç, cıvata: kalın+ağır uç
        arrow = ck("arrow") {
            build {
                box(Pal.wood, 0, 0, 0, 0.035, 0.035, 0.55)                       // mil
                cone(Pal.stoneDark, 0, 0, 0.31, 0.08, 0.12, 0.08, 4, rx = 90)     // keskin uç
                box(Pal.white, 0, 0, -0.24, 0.12, 0.01, 0.10)                    // tüy
            }
        }
        bolt = ck("bolt") {
            build {
                box(Pal.wood2, 0, 0, 0, 0.07, 0.07, 0.90)                        // kalın mil
                cone(Pal.stoneDark, 0, 0, 0.50, 0.14, 0.20, 0.14, 4, rx = 90)     // ağır uç
                box(Pal.white, 0, 0, -0.40, 0.20, 0.02, 0.16)
            }
        }

        // The outline has 16 dashes, four on each side of the fill square, placed at offset s =
        // 0.86 from the centre along that side's axis.
        pad = ck("pad") {
            build {
                // inşa karesi: zemin + her kenarda kesik beyaz çizgi
                val fill = Pal.padFill
                box(fill, 0, 0.02, 0, 1.8, 0.03, 1.8)
                val s = 0.86; val len = 0.26; val t = 0.07      // kare yarı-boyut, çizgi uzunluğu/kalınlığı
                for (side in 0 until 4) {
                    var k = 0
                    while (k < 4) {
                        // This gives four dash positions per side at -0.66, -0.22, 0.22 and 0.66,
                        // spaced 0.44 apart and symmetric about the centre.
                        val a = -0.66 + k * 0.44
                        when (side) {
                            0 -> box(Pal.white, a, 0.045, s, len, 0.02, t)        // +z kenarı
                            1 -> box(Pal.white, a, 0.045, -s, len, 0.02, t)       // -z kenarı
                            2 -> box(Pal.white, s, 0.045, a, t, 0.02, len)        // +x kenarı
                            else -> box(Pal.white, -s, 0.045, a, t, 0.02, len)    // -x kenarı
                        }
                        k++
                    }
                }
            }
        }
        // Built directly with no Ckm lookup, and with culling off.
        padFill = build(false) {              // ince şerit, çift yüzlü
            box(Pal.blueLight, 0, 0.04, 0.5, 1.64, 0.02, 1.0f)
        }

        // Plain white cube, also built with no ready-model lookup.
        cube = build { box(Color.WHITE, 0, 0, 0, 1, 1, 1) }
        // menzil halkası — 24 parçalı çember, çift yüzlü
        ring = build(false) {
            val n = 24
            for (i in 0 until n) {
                // Each segment steps 15 degrees (360 / 24). For i = 6, a = 90, so the box call
                // receives x = sin t = 1 and z = cos t = 0.
                val a = 360.0 * i / n
                val t = Math.toRadians(a)
                box(Color.WHITE, sin(t), 0.03, cos(t), 0.20, 0.020, 0.08, a)  // parça çembere teğet döndürülür
            }
        }
    }

    /** kale — lvl 2: iki yan burç, lvl 3: arkada yüksek kule + yan duvarlar */
    private fun VB.castle(lvl: Int) {
        box(Pal.stone2, 0, 0.3, 0, 3.0, 0.6, 3.0)                 // höyük
        box(Pal.stoneLight, 0, 0.62, 0, 3.1, 0.08, 3.1)           // höyük üstü çini
        // Only level 1 keeps the wood body; every other level, such as 2 or 3, uses Pal.cream.
        val wood = if (lvl == 1) Pal.wood else Pal.cream
        box(wood, 0, 1.4, 0, 2.4, 1.5, 2.4)                       // ana gövde
        box(Pal.wood2, 0, 1.0, 1.21, 0.7, 0.8, 0.04)              // ana kapı
        box(Pal.dark, -0.7, 1.6, 1.21, 0.3, 0.35, 0.04)
        box(Pal.dark, 0.7, 1.6, 1.21, 0.3, 0.35, 0.04)            // mazgallar
        box(Pal.wood2, 0, 2.2, 0, 2.6, 0.15, 2.6)                 // korkuluk halkası
        cone(Pal.blueDark, 0, 2.95, 0, 3.4, 1.4, 3.4, 4, ry = 45)  // ana çatı
        cyl(Pal.wood2, 0, 3.9, 0, 0.06, 1.0, 0.06, 4)             // direk
        box(Pal.blue, 0.28, 4.2, 0, 0.5, 0.32, 0.03)              // bayrak
        // Levels 2 and above add the same four pieces at x = -1.8 and x = 1.8, and level 3
        // additionally gets the rear tower and side walls below.
        if (lvl >= 2) for (s in listOf(-1.8, 1.8)) {
            cyl(Pal.stone, s, 1.4, 0.9, 1.0, 2.8, 1.0, 8)
            cyl(Pal.stoneLight, s, 2.85, 0.9, 1.15, 0.2, 1.15, 8)
            cone(Pal.blue, s, 3.5, 0.9, 1.2, 1.1, 1.2, 8)
            box(Pal.dark, s, 2.0, 1.4, 0.2, 0.35, 0.04)
        }
        if (lvl >= 3) {   // arkada yükselen yüksek kule + yan duvarlar
            cyl(Pal.stone, 0, 3.4, -0.4, 1.2, 2.2, 1.2, 8)
            cyl(Pal.stoneLight, 0, 4.55, -0.4, 1.4, 0.2, 1.4, 8)
            cone(Pal.gold, 0, 5.3, -0.4, 1.45, 1.3, 1.45, 8)
            box(Pal.stone2, -1.8, 0.8, -0.8, 0.5, 1.0, 1.8)
            box(Pal.stone2, 1.8, 0.8, -0.8, 0.5, 1.0, 1.8)
        }
    }

    /** köy evi: krem duvar kütlesi, 45° döndürülmüş kutudan çatı, önde kapı ve pencere, baca. */
    private fun VB.houseShape(roof: Color) {
        box(Pal.cream, 0, 0.42, 0, 1.1, 0.84, 1.0)                               // gövde
        box(roof, 0, 1.0, 0, 0.85, 0.85, 1.12, rz = 45)                            // çatı
        box(Pal.wood2, 0, 0.30, 0.51, 0.30, 0.50, 0.03)                           // kapı
        box(Pal.dark, 0.35, 0.50, 0.51, 0.20, 0.20, 0.03)                         // pencere
        box(Pal.stone2, 0.35, 1.25, -0.25, 0.16, 0.40, 0.16)                      // baca
    }

    /** Tüm modelleri serbest bırak */
    fun dispose() {
        // Disposes every recorded model, including fallbacks that were replaced but remain in all,
        // then empties the list so models are not disposed a second time on a later call.
        for (m in all) m.dispose()
        all.clear()
        Ckm.forgetTextures()   // modeller dispose edildi → dokuları bırak
    }
}
