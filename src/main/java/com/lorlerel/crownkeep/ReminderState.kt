package com.lorlerel.crownkeep

/** When the daily reward is ready again (epoch millis) and the reminder's text in the player's language. */
data class ReminderState(val at: Long, val title: String, val text: String)
