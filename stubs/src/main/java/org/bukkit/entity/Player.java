/* Stand-in for the Paper server API, not the real server: a player who prints what they see. */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class Player implements HumanEntity, CommandSender {
    private final Server server;
    private final String name;
    private final Set<BossBar> bossBars = new HashSet<>();
    private Location location = new Location(0.5, 64, 0.5);
    private Inventory openInventory;

    public Player(Server server, String name) {
        this.server = server;
        this.name = name;
    }

    @Override
    public String getName() { return name; }

    /** Follows from the name, as on a server in offline mode, so a returning player is known. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOnline() { return server.getPlayer(name) == this; }

    /**
     * Being op grants every permission and the permission string is ignored, unlike Paper, which
     * checks attachments and permission defaults.
     */
    @Override
    public boolean hasPermission(String permission) { return server.isOp(name); }

    public Location getLocation() { return location; }

    public void teleport(Location to) { location = to; }

    /**
     * This is null when nothing is open, where Paper never gives null and returns the player's own
     * crafting view instead.
     */
    public Inventory getOpenInventory() { return openInventory; }

    @Override
    public void sendMessage(Component message) { server.print(name, "chat: " + Server.text(message)); }

    @Override
    public void sendActionBar(Component message) { server.print(name, "action bar: " + Server.text(message)); }

    @Override
    public void showBossBar(BossBar bar) {
        if (bossBars.add(bar)) server.print(name, "boss bar shown: " + Server.text(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        if (bossBars.remove(bar)) server.print(name, "boss bar hidden: " + Server.text(bar.name()));
    }

    @Override
    public void openBook(Book book) {
        server.print(name, "book opened: " + Server.text(book.title()));
        List<Component> pages = book.pages();
        for (int i = 0; i < pages.size(); i++) server.print(name, "page " + (i + 1) + ": " + Server.text(pages.get(i)));
    }

    /** Opening replaces what is open, as a new window does; only closing fires InventoryCloseEvent. */
    public void openInventory(Inventory inventory) {
        // Replacing an open inventory fires no InventoryCloseEvent for the old one, whereas Paper
        // closes it first and fires that event.
        openInventory = inventory;
        server.print(name, "inventory opened: " + Server.text(inventory.title()));
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item == null) continue;
            ItemMeta meta = item.getItemMeta();
            server.print(name, "  slot " + slot + ": " + item.getType() + " \"" + Server.text(meta.displayName()) + "\""
                    + (meta.getEnchantmentGlintOverride() ? " glint" : ""));
            for (Component line : meta.lore()) server.print(name, "    lore: " + Server.text(line));
        }
    }

    public void closeInventory() {
        if (openInventory == null) return;
        server.callEvent(new InventoryCloseEvent(openInventory, this));
        openInventory = null;
        server.print(name, "inventory closed");
    }

    /** Shows the message, then the player leaves. */
    public void kick(Component message) {
        server.print(name, "kicked: " + Server.text(message));
        server.quit(this);
    }
}
