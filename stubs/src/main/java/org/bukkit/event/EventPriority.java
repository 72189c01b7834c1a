/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.event;

/** Handlers run in this order. */
public enum EventPriority {
    LOWEST, NORMAL, HIGHEST
}
