package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.graphics.g3d.attributes.ColorAttribute
import com.badlogic.gdx.math.MathUtils
import com.badlogic.gdx.math.Vector3

/** Tagged Boss + own ModelInstance. */
class Enemy(val type: EnemyType) {
    val boss = type.boss
    val inst = ModelInstance(EnemyModels.idle(type))   // own copy + own flash tint
    var hp = 1f
    var maxHp = 1f
    var speed = 1.5f
    val pos = Vector3()
    val phase = MathUtils.random(6.28f)   // random per-enemy phase offset
    var coins = 1
    var dmg = 1f
    var flash = 0f
    val scale: Float = EnemyModels.scale(type)
    val emissive = ColorAttribute.createEmissive(0f, 0f, 0f, 1f)
    /**
     * Emissive goes on every material first; the diffuse tint is added only when the type lacks
     * its own model and has a tint, otherwise tint is null.
     */
    val tint = run {
        for (m in inst.materials) m.set(emissive)
        // per-mob tint only for types without their own model
        if (EnemyModels.hasOwn(type)) null else type.tint?.let {
            ColorAttribute.createDiffuse(it[0], it[1], it[2], 1f).also { a ->
                for (m in inst.materials) m.set(a)
            }
        }
    }
    /**
     * Flip receives these same emissive and tint objects, so swapped display models carry this
     * enemy's flash and tint as well.
     */
    val flip = Flip(inst, emissive, tint)
    var lat = 0f                  // lateral offset along the wall
    var s = 0f
    var stack = 0f
    var yaw = 0f
    var atkT = 0f
    var attacking = false
    var dead = false
}
