/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/** Fired with the whole command line, "/" included, before the command runs. */
public class PlayerCommandPreprocessEvent extends PlayerEvent {
    private final String message;

    public PlayerCommandPreprocessEvent(Player player, String message) {
        super(player);
        this.message = message;
    }

    public String getMessage() { return message; }
}
