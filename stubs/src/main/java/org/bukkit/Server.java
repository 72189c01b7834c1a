/*
 * Stand-in for the Paper server and its console, not the real server: it loads the plug-ins in
 * plugins/, fires their events, runs their tasks as ticks pass and prints what each player sees.
 * It is its own plugin manager and scheduler. Started with the argument "authme" it also has a
 * plugin named AuthMe, whose API is the stand-in fr.xephi.authme.api.v3.AuthMeApi.
 */
package org.bukkit;

import fr.xephi.authme.api.v3.AuthMeApi;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;
import net.kyori.adventure.text.event.ClickEvent;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public class Server {
    private record Handler(EventHandler annotation, Listener listener, Method method) {}

    private final File root;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    private final List<BukkitTask> tasks = new ArrayList<>();
    private final List<PluginLoader> loaders = new ArrayList<>();
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private long currentTick;
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() { return "CONSOLE"; }

        @Override
        public boolean hasPermission(String permission) { return true; }

        @Override
        public void sendMessage(Component message) { print("console", text(message)); }
    };

    /** A server in the folder root, whose plug-ins keep their data in root/plugins/NAME. */
    public Server(File root, boolean authMe) {
        this.root = root;
        Bukkit.server = this;
        if (authMe) plugins.put("AuthMe", new JavaPlugin());
    }

    public static void main(String[] args) throws Exception {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err), true, StandardCharsets.UTF_8));
        for (java.util.logging.Handler handler : Logger.getLogger("").getHandlers()) handler.setEncoding("UTF-8");
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        Server server = new Server(new File("."), Arrays.asList(args).contains("authme"));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) server.loadPlugin(jar);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!server.console(line)) return;
        }
        server.stop();
    }

    // ==================== plug-ins ====================

    /** Loads a plug-in jar (or classes folder) by its plugin.yml and enables it. */
    @SuppressWarnings("unchecked")
    public JavaPlugin loadPlugin(File jar) throws Exception {
        PluginLoader loader = new PluginLoader(jar.toURI().toURL());
        loaders.add(loader);
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), loader);
        plugins.put(name, plugin);
        Map<String, Map<String, Object>> declared = (Map<String, Map<String, Object>>) yml.getOrDefault("commands", Map.of());
        declared.forEach((label, props) -> {
            Command command = new Command(label, (String) props.get("usage"), plugin);
            commands.put(label.toLowerCase(), command);
            for (Object alias : (List<Object>) props.getOrDefault("aliases", List.of())) commands.put(alias.toString(), command);
        });
        print("Server", "Enabling " + name);
        plugin.onEnable();
        return plugin;
    }

    /** A plug-in's jar; the classes it lacks come from the other plug-ins, as on Bukkit. */
    private class PluginLoader extends URLClassLoader {
        PluginLoader(URL jar) {
            super(new URL[] {jar}, Server.class.getClassLoader());
        }

        @Override
        protected Class<?> findClass(String name) throws ClassNotFoundException {
            try {
                return own(name);
            } catch (ClassNotFoundException e) {
                for (PluginLoader other : loaders) {
                    try {
                        if (other != this) return other.own(name);
                    } catch (ClassNotFoundException next) {
                        // not in that jar either
                    }
                }
                throw e;
            }
        }

        private Class<?> own(String name) throws ClassNotFoundException {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }

    public JavaPlugin getPlugin(String name) { return plugins.get(name); }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation != null) handlers.add(new Handler(annotation, listener, method));
        }
        handlers.sort(Comparator.comparing(h -> h.annotation().priority()));
    }

    /** Calls every handler of the event, lowest priority first; they may cancel it. */
    public <T extends Event> T callEvent(T event) {
        // Every matching handler runs even after the event is cancelled, because ignoreCancelled
        // is never read; Bukkit skips those handlers for a cancelled event.
        for (Handler h : handlers) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                e.printStackTrace(System.out);
            }
        }
        return event;
    }

    // ==================== scheduler ====================

    public Server getPluginManager() { return this; }

    public Server getScheduler() { return this; }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) { return runTaskTimer(plugin, task, 1, 0); }

    public BukkitTask runTaskLater(JavaPlugin plugin, Runnable task, long delay) {
        return runTaskTimer(plugin, task, delay, 0);
    }

    public BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        BukkitTask scheduled = new BukkitTask(task, currentTick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    private void tick(int count) {
        for (int i = 0; i < count; i++) {
            currentTick++;
            for (BukkitTask task : new ArrayList<>(tasks)) {
                try {
                    if (!task.tick(currentTick)) tasks.remove(task);
                } catch (RuntimeException e) {
                    e.printStackTrace(System.out);
                }
            }
        }
    }

    // ==================== players ====================

    public Player getPlayer(String name) { return players.get(name); }

    public boolean isOp(String name) { return ops.contains(name); }

    private Player player(String name) {
        Player player = players.get(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    public void quit(Player player) {
        callEvent(new PlayerQuitEvent(player));
        players.remove(player.getName());
        print("Server", player.getName() + " left the game");
    }

    /** A player's line: a command when it starts with /, else chat. */
    public void chat(Player player, String message) {
        // Plain chat is only printed and fires no chat event, unlike Bukkit, which fires one for
        // each chat message.
        if (!message.startsWith("/")) {
            print("Server", "<" + player.getName() + "> " + message);
        } else if (!callEvent(new PlayerCommandPreprocessEvent(player, message)).isCancelled()) {
            // The command run is the original message, while Bukkit dispatches the event's
            // getMessage(), so a listener's rewrite of the command has no effect here.
            dispatch(player, message.substring(1));
        }
    }

    /** Runs a command line (without /) as the server does: unknown, or the plug-in's command. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.split(" ");
        Command command = commands.get(words[0].toLowerCase());
        if (command == null) sender.sendMessage("Unknown command. Type \"/help\" for help.");
        else command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    // ==================== console ====================

    public void print(String who, String text) {
        for (String line : text.split("\n", -1)) System.out.println("[" + who + "] " + line);
    }

    /** Plain text; " <click COMMAND>" follows each run of text that runs a command when clicked. */
    public static String text(Component component) {
        List<String[]> parts = new ArrayList<>();
        flatten(component, null, parts);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            String command = parts.get(i)[1];
            out.append(parts.get(i)[0]);
            if (command == null || i + 1 < parts.size() && command.equals(parts.get(i + 1)[1])) continue;
            int end = out.length();
            while (end > 0 && out.charAt(end - 1) == ' ') end--;
            out.insert(end, " <click " + command + ">");
        }
        return out.toString();
    }

    /** Text parts in order, each with the command of its own or its nearest parent's click. */
    private static void flatten(Component component, String command, List<String[]> parts) {
        ClickEvent click = component.clickEvent();
        if (click != null) command = click.value();
        parts.add(new String[] {component instanceof TextComponent t ? t.content() : "", command});
        for (Component child : component.children()) flatten(child, command, parts);
    }

    private void report(Player player, String action, Event event) {
        print(player.getName(), action + (event.isCancelled() ? ": cancelled" : ": allowed"));
    }

    /** Runs one console line; false after stop. */
    public boolean console(String line) {
        String[] w = line.strip().split(" +");
        try {
            switch (w[0]) {
                case "" -> { }
                case "join" -> {
                    if (players.containsKey(w[1])) throw new IllegalArgumentException(w[1] + " is online already");
                    Player player = new Player(this, w[1]);
                    players.put(w[1], player);
                    print("Server", w[1] + " joined the game");
                    callEvent(new PlayerJoinEvent(player));
                }
                case "quit" -> quit(player(w[1]));
                case "chat" -> chat(player(w[1]), line.strip().split(" +", 3)[2]);
                case "click", "drag" -> {
                    Player player = player(w[1]);
                    int slot = Integer.parseInt(w[2]);
                    if (player.getOpenInventory() == null) throw new IllegalStateException(w[1] + " has no inventory open");
                    report(player, w[0] + " " + slot, callEvent(w[0].equals("click")
                            ? new InventoryClickEvent(player.getOpenInventory(), player, slot)
                            : new InventoryDragEvent(player.getOpenInventory(), player)));
                }
                case "close" -> player(w[1]).closeInventory();
                case "move" -> {
                    Player player = player(w[1]);
                    Location to = new Location(Double.parseDouble(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]));
                    PlayerMoveEvent event = callEvent(new PlayerMoveEvent(player, player.getLocation(), to));
                    if (!event.isCancelled()) player.teleport(to);
                    report(player, "move to " + w[2] + " " + w[3] + " " + w[4], event);
                }
                case "op" -> ops.add(w[1]);
                case "login" -> {
                    if (!plugins.containsKey("AuthMe")) throw new IllegalStateException("AuthMe is not running");
                    AuthMeApi.getInstance().login(player(w[1]));
                    print(w[1], "logged in");
                }
                case "tab" -> {
                    Player player = player(w[1]);
                    String[] words = line.stripLeading().split(" +", 3)[2].replaceFirst("^/", "").split(" ", -1);
                    Command command = commands.get(words[0].toLowerCase());
                    List<String> completions = command == null ? List.of()
                            : command.tabComplete(player, words[0], Arrays.copyOfRange(words, 1, words.length));
                    print(w[1], "completions: " + completions);
                }
                case "tick" -> tick(Integer.parseInt(w[1]));
                case "stop" -> {
                    stop();
                    return false;
                }
                default -> dispatch(console, line.strip());
            }
        } catch (RuntimeException e) {
            print("Server", "error: " + e);
        }
        return true;
    }

    public void stop() {
        plugins.forEach((name, plugin) -> {
            print("Server", "Disabling " + name);
            plugin.onDisable();
        });
    }
}
