/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit;

import net.kyori.adventure.text.Component;
import org.bukkit.inventory.Inventory;

public final class Bukkit {
    static Server server;

    private Bukkit() {}

    public static Server getPluginManager() { return server; }

    public static Inventory createInventory(Object holder, int size, Component title) {
        return new Inventory(size, title);
    }
}
