package com.lorlerel.crownkeep

/**
 * HUD strings are English text passed through Lang.tr on use.
 */
val String.l: String get() = Lang.tr(this)
