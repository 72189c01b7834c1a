/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit;

public enum Material {
    BLACK_STAINED_GLASS_PANE, WHITE_STAINED_GLASS_PANE, GRAY_STAINED_GLASS_PANE, LIME_STAINED_GLASS_PANE,
    RED_STAINED_GLASS_PANE, OAK_SIGN, KNOWLEDGE_BOOK, EMERALD_BLOCK, REDSTONE_BLOCK
}
