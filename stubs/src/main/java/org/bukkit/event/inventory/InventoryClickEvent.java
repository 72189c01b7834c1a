/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;

public class InventoryClickEvent extends InventoryEvent {
    private final int rawSlot;

    public InventoryClickEvent(Inventory view, HumanEntity who, int rawSlot) {
        super(view, who);
        this.rawSlot = rawSlot;
    }

    public HumanEntity getWhoClicked() { return who; }

    public int getRawSlot() { return rawSlot; }
}
