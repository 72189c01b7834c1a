/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.inventory;

import net.kyori.adventure.text.Component;

/** A chest-like inventory with its title, as Bukkit.createInventory makes it. */
public class Inventory {
    private final ItemStack[] items;
    private final Component title;

    public Inventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    public int getSize() { return items.length; }

    public ItemStack getItem(int slot) { return items[slot]; }

    public void setItem(int slot, ItemStack item) { items[slot] = item; }

    public Component title() { return title; }
}
