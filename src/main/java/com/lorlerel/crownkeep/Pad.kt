/*
 * Tracks one build pad's runtime state: its definition, placement, models and payment progress.
 * left is the cost minus the paid and pending coins.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.g3d.ModelInstance
import com.badlogic.gdx.math.Vector3

class Pad(val def: PadDef, val pos: Vector3, val buildPos: Vector3, val buildYaw: Float, val wallS: Float) {
    val inst = ModelInstance(Models.pad).apply { transform.setToTranslation(pos) }
    val fill = ModelInstance(Models.padFill)
    var active = false; var appear = 0f; var paid = 0; var pending = 0; var done = false; var bump = 0f
    var everBuilt = false
    val left: Int get() = def.cost - paid - pending
}
