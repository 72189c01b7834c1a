/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.entity;

public interface HumanEntity {
}
