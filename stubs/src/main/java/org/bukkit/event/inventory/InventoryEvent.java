/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;

/** An event in the inventory that a player has open; the view is that inventory with its title. */
public abstract class InventoryEvent extends Event {
    private final Inventory view;
    protected final HumanEntity who;

    protected InventoryEvent(Inventory view, HumanEntity who) {
        this.view = view;
        this.who = who;
    }

    public Inventory getView() { return view; }
}
