package com.telvirix.rules;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Runs the plug-in from target/classes on the stand-in server, in a fresh folder for each test. */
abstract class PluginHarness {
    @TempDir
    File root;
    Server server;
    ServerRulesPlugin plugin;
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @BeforeEach
    void capture() {
        systemOut = System.out;
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void release() {
        System.setOut(systemOut);
    }

    /** Starts the server with the plug-in and returns what it printed. */
    String start(boolean authMe) throws Exception {
        take();
        server = new Server(root, authMe);
        plugin = (ServerRulesPlugin) server.loadPlugin(new File("target/classes"));
        return take();
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        take();
        for (String line : lines) server.console(line);
        return take();
    }

    /** What was printed since the last call. */
    String take() {
        String text = printed.toString(StandardCharsets.UTF_8);
        printed.reset();
        return text;
    }

    static UUID uuid(String name) {
        return new Player(null, name).getUniqueId();
    }

    File dataFile(String name) {
        return new File(root, "plugins/ServerRules/" + name);
    }

    /** Writes a file of the data folder; config.yml written before start replaces the jar's. */
    void write(String name, String text) throws IOException {
        dataFile(name).getParentFile().mkdirs();
        Files.writeString(dataFile(name).toPath(), text);
    }

    /** A players.yml line pair for a player who accepted that many hours ago. */
    static String accepted(String name, long hoursAgo) {
        String time = LocalDateTime.now().minusHours(hoursAgo).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        return "  " + uuid(name) + ": {name: " + name + ", accepted-at: '" + time + "'}\n";
    }
}
