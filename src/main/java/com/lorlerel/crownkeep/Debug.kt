package com.lorlerel.crownkeep

object Debug {
    /**
     * on() matches whole flag names only, so "x_2" does not turn on "x".
     */
    var flags: Set<String> = emptySet(); fun on(f: String) = f in flags

    /** Number from the first flag named like "<prefix>_<value>", else [def]. */
    fun num(prefix: String, def: Float): Float = flags.firstOrNull { it.startsWith("${prefix}_") }?.substringAfter("${prefix}_")?.toFloatOrNull() ?: def
}
