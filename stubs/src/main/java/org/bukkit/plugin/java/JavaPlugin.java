/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import net.kyori.adventure.text.logger.slf4j.ComponentLogger;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;

/** A plug-in; the server hands it its name, data folder and jar before onEnable. */
public class JavaPlugin {
    private Server server;
    private String name;
    private File dataFolder;
    private URLClassLoader jar;
    private YamlConfiguration config;

    public void init(Server server, String name, File dataFolder, URLClassLoader jar) {
        this.server = server;
        this.name = name;
        this.dataFolder = dataFolder;
        this.jar = jar;
    }

    public Server getServer() { return server; }

    public File getDataFolder() { return dataFolder; }

    public ComponentLogger getComponentLogger() { return ComponentLogger.logger(name); }

    public Logger getLogger() { return Logger.getLogger(name); }

    /** Copies config.yml from the jar into the data folder unless it is there already. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        dataFolder.mkdirs();
        // A jar without config.yml gives a NullPointerException here, where Bukkit's saveResource
        // throws IllegalArgumentException.
        try (InputStream in = jar.findResource("config.yml").openStream()) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public YamlConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        // No defaults are taken from the jar's config.yml, unlike Bukkit, so a missing key falls
        // back only to the def argument of a getter.
        config = new YamlConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) config.load(file);
        } catch (IOException e) {
            getLogger().log(Level.SEVERE, "Cannot load " + file, e);
        }
    }

    public void onEnable() {}

    public void onDisable() {}

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return List.of();
    }
}
