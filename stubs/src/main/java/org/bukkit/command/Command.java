/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

/** A command that a plug-in declares in its plugin.yml. */
public class Command {
    private final String name;
    private final String usage;
    private final JavaPlugin owner;

    public Command(String name, String usage, JavaPlugin owner) {
        this.name = name;
        this.usage = usage;
        this.owner = owner;
    }

    public String getName() { return name; }

    /** Runs the owner's onCommand; false shows the usage from plugin.yml. */
    public void execute(CommandSender sender, String label, String[] args) {
        if (owner.onCommand(sender, this, label, args)) return;
        for (String line : usage.replace("<command>", label).split("\n")) sender.sendMessage(line);
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return owner.onTabComplete(sender, this, alias, args);
    }
}
