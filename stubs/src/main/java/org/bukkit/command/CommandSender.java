/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public interface CommandSender extends Audience {
    String getName();

    boolean hasPermission(String permission);

    /** A text with § colour codes, as Bukkit shows it. */
    default void sendMessage(String message) {
        sendMessage(LegacyComponentSerializer.legacySection().deserialize(message));
    }
}
