/*
 * Immutable pad description holding id, kind, cost, req, s and side.
 */
package com.lorlerel.crownkeep

class PadDef(val id: Int, val kind: Kind, val cost: Int, val req: Int, val s: Float, val side: Float)
