/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryEvent {
    public InventoryDragEvent(Inventory view, HumanEntity who) { super(view, who); }
}
