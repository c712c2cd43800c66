package com.lorlerel.crownkeep

/** Menu tabs with their titles and icon names. */
enum class Tab(val title: String, val icon: String) {
    MISSIONS("MISSIONS", "flag"),
    UPGRADES("UPGRADES", "up"),
    SHOP("SHOP", "shop"),
    /**
     * Declaration order sets each tab's ordinal and its position in entries.
     */
    SETTINGS("SETTINGS", "gear");
}
