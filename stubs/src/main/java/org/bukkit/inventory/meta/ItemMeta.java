/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.inventory.meta;

import java.util.List;
import net.kyori.adventure.text.Component;

public class ItemMeta {
    /**
     * A new meta has an empty name here, where Paper's displayName() gives null while no name is
     * set.
     */
    private Component displayName = Component.empty();
    private List<? extends Component> lore = List.of();
    private boolean glint;

    public Component displayName() { return displayName; }

    public void displayName(Component name) { displayName = name; }

    public List<? extends Component> lore() { return lore; }

    public void lore(List<? extends Component> lines) { lore = lines; }

    public boolean getEnchantmentGlintOverride() { return glint; }

    public void setEnchantmentGlintOverride(Boolean override) { glint = Boolean.TRUE.equals(override); }
}
