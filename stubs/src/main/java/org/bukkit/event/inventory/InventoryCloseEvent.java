/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryCloseEvent extends InventoryEvent {
    public InventoryCloseEvent(Inventory view, HumanEntity who) { super(view, who); }

    public HumanEntity getPlayer() { return who; }
}
