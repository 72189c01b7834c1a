/*
 * Holds joining players at the rules GUI until they accept or decline. onJoin marks a player
 * pending, then shows the GUI after a fixed delay, or, when AuthMe is installed, once a
 * once-per-second poll reports them authenticated. After tryShow, the guiShown set blocks
 * block-changing movement and most commands. Clicks in the GUI are told apart by title, cancelled,
 * and routed to the chat rules view, handleAccept or handleDecline. A pending player's close
 * reopens the GUI on the next tick; while the rules are being read in chat, a delayed task does
 * that instead. Accept, decline and quit clear the per-player state and cancel any AuthMe poll.
 */
package com.telvirix.rules.listener;

import com.telvirix.rules.ServerRulesPlugin;
import com.telvirix.rules.gui.RulesDialogGUI;
import com.telvirix.rules.manager.PlayerAgreementManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.scheduler.BukkitTask;

public class PlayerJoinListener implements Listener {
    private static final LegacyComponentSerializer SER =
        LegacyComponentSerializer.legacySection();

    private final ServerRulesPlugin      plugin;
    private final PlayerAgreementManager manager;
    /**
     * Players who still owe an answer; most handlers do nothing unless the UUID is present here.
     */
    private final Set<UUID>              pending      = new HashSet<>();
    /**
     * Players under movement and command restrictions; tryShow sets it, and only accept, decline
     * or quit clear it, so closing the GUI does not lift them.
     */
    private final Set<UUID>              guiShown     = new HashSet<>();
    /**
     * Set while the player reads the rules in chat, so onClose does not reopen the GUI right away.
     */
    private final Set<UUID>              bookViewing  = new HashSet<>(); // 条款查看中
    /**
     * One AuthMe polling task per player; every exit path removes and cancels it.
     */
    private final Map<UUID, BukkitTask>  authTimers   = new HashMap<>();
    private final String guiTitle;
    private final boolean hasAuthMe;
    private Object authMeApi;
    private Method isAuthedMethod;

    public PlayerJoinListener(ServerRulesPlugin plugin, PlayerAgreementManager manager) {
        this.plugin   = plugin;
        this.manager  = manager;
        this.guiTitle = plugin.getConfig().getString("gui-title", "&8&l[ 服务器协议 ]");
        this.hasAuthMe = Bukkit.getPluginManager().getPlugin("AuthMe") != null;
        if (hasAuthMe) initAuthMeApi();
    }

    private void initAuthMeApi() {
        // 尝试多种方式加载AuthMe API
        String[] paths = {
            "fr.xephi.authme.api.v3.AuthMeApi",
            "fr.xephi.authme.api.NewAPI",
            "fr.xephi.authme.api.API"
        };
        // Tries each class name in turn and keeps the first one where both getInstance() and
        // isAuthenticated(Player) resolve; any exception logs the name and moves on to the next.
        for (String path : paths) {
            try {
                Class<?> apiClass = Class.forName(path);
                authMeApi = apiClass.getMethod("getInstance").invoke(null);
                isAuthedMethod = apiClass.getMethod("isAuthenticated", Player.class);
                plugin.getComponentLogger().info(
                    SER.deserialize("§aAuthMe API 加载成功: " + path));
                return;
            } catch (Exception e) {
                plugin.getComponentLogger().info(
                    SER.deserialize("§7AuthMe API " + path + " 不可用: " + e.getMessage()));
            }
        }
        plugin.getComponentLogger().info(
            SER.deserialize("§cAuthMe API 均失败，使用延时模式"));
    }

    private boolean isAuth(Player p) {
        // isAuth() needs both the instance and the method; a reflective failure counts as not
        // authenticated.
        if (!hasAuthMe || authMeApi == null || isAuthedMethod == null) return false;
        try {
            return (Boolean) isAuthedMethod.invoke(authMeApi, p);
        } catch (Exception e) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onJoin(PlayerJoinEvent event) {
        Player p = event.getPlayer();
        UUID   u = p.getUniqueId();

        boolean force = plugin.getConfig().getBoolean("force-every-join", false);
        int re        = plugin.getConfig().getInt("re-agreement-interval", -1);
        // The player is gated if forced, if they never accepted, or if the manager says the
        // interval has lapsed; otherwise nothing is tracked for them.
        boolean need  = force || !manager.hasAccepted(u) || manager.needsReAgree(u, re);
        if (!need) return;

        pending.add(u);

        if (!hasAuthMe) {
            // 100 ticks is about 5 seconds at 20 ticks per second.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> tryShow(p), 100L);
            return;
        }

        // The first check runs after 40 ticks and then every 20. The task cancels itself once the
        // player is no longer pending or is offline, or right after showing the GUI on
        // authentication.
        BukkitTask task = plugin.getServer().getScheduler().runTaskTimer(plugin, () -> {
            if (!pending.contains(u) || !p.isOnline()) {
                BukkitTask t = authTimers.remove(u);
                if (t != null) t.cancel();
                return;
            }
            if (isAuth(p)) {
                plugin.getComponentLogger().info(SER.deserialize("§a" + p.getName() + " AuthMe认证成功"));
                tryShow(p);
                BukkitTask t = authTimers.remove(u);
                if (t != null) t.cancel();
            }
        }, 40L, 20L);
        // The map entry is stored before the first run 40 ticks later, so the task's own remove()
        // finds itself.
        authTimers.put(u, task);
    }

    private void tryShow(Player p) {
        UUID u = p.getUniqueId();
        if (!p.isOnline() || !pending.contains(u)) return;
        // Restrictions begin before opening, so they still apply if building or opening the GUI
        // throws.
        guiShown.add(u);
        try {
            // 直接开GUI，GUI里书是可选点击的
            RulesDialogGUI gui = new RulesDialogGUI(plugin);
            gui.open(p);
            p.showBossBar(plugin.getBossBar());
        } catch (Exception e) {
            plugin.getComponentLogger().info(SER.deserialize("§c弹窗失败: " + e.getMessage()));
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onMove(PlayerMoveEvent e) {
        Player p = e.getPlayer();
        if (!guiShown.contains(p.getUniqueId())) return;
        // Only block-coordinate changes are cancelled; for example, x moving from 10.2 to 10.8 or
        // turning the head is allowed.
        if (e.getFrom().getBlockX() == e.getTo().getBlockX()
                && e.getFrom().getBlockY() == e.getTo().getBlockY()
                && e.getFrom().getBlockZ() == e.getTo().getBlockZ()) return;
        e.setCancelled(true);
        p.sendActionBar(SER.deserialize("§c请先接受或拒绝服务器协议"));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onCommand(PlayerCommandPreprocessEvent e) {
        Player p = e.getPlayer();
        if (!guiShown.contains(p.getUniqueId())) return;
        // Only the first word, lowercased, is checked; for example "/Rules accept" passes as
        // "/rules", but "/rules:rules" is blocked.
        String cmd = e.getMessage().toLowerCase().split(" ")[0];
        if (cmd.equals("/rules") || cmd.equals("/协议")) return;
        e.setCancelled(true);
        p.sendMessage(SER.deserialize("§c请先接受或拒绝服务器协议"));
    }

    // ── GUI点击：书本查看条款，按钮接受/拒绝 ────────────────────────
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClick(InventoryClickEvent e) {
        if (!(e.getWhoClicked() instanceof Player p)) return;
        // The GUI is recognised only by an exact match between the view title and the configured
        // title component.
        if (!isOurGUI(e.getView().title())) return;
        // Cancelling before the slot check also freezes the player's own inventory rows while the
        // GUI is open.
        e.setCancelled(true);

        int slot = e.getRawSlot();
        if (slot < 0 || slot >= RulesDialogGUI.SIZE) return;

        // 书本槽(22) → 关GUI在聊天栏显示条款，8秒后自动回来
        if (slot == 22) {
            UUID uid = p.getUniqueId();
            // The flag must be set before closeInventory(), because onClose fires during the close
            // and checks it.
            bookViewing.add(uid);
            p.closeInventory();

            p.sendMessage(SER.deserialize("§e§l===== 服务器协议 全部条款 ====="));
            for (String line : plugin.getConfig().getStringList("rules")) {
                if (line == null) continue;
                if (line.contains("------------------------------")) {
                    p.sendMessage(SER.deserialize("§8§m------------------------------------------"));
                } else {
                    p.sendMessage(SER.deserialize(line.replaceAll("&([0-9a-fk-oru])", "§$1")));
                }
            }
            p.sendMessage(SER.deserialize("§e§l=================================="));

            // 可点击回复
            Component a = SER.deserialize("§a§l[ 接受协议 ]")
                .clickEvent(ClickEvent.runCommand("/rules accept"))
                .hoverEvent(HoverEvent.showText(SER.deserialize("§a点击接受")));
            Component d = SER.deserialize("§c§l[ 拒绝协议 ]")
                .clickEvent(ClickEvent.runCommand("/rules decline"))
                .hoverEvent(HoverEvent.showText(SER.deserialize("§c点击拒绝将被踢出")));
            p.sendMessage(a.append(SER.deserialize("    ")).append(d));
            p.sendMessage(SER.deserialize("§78秒后自动弹回协议窗口"));

            // 160 ticks is about 8 seconds; the flag is cleared first, then the GUI returns only
            // for players who have not answered in the meantime.
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                bookViewing.remove(uid);
                if (p.isOnline() && pending.contains(uid)) tryShow(p);
            }, 160L);
            return;
        }

        // 接受/拒绝
        if (slot == RulesDialogGUI.ACCEPT_SLOT) {
            handleAccept(p);
        } else if (slot == RulesDialogGUI.DECLINE_SLOT) {
            handleDecline(p);
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onDrag(InventoryDragEvent e) {
        if (isOurGUI(e.getView().title())) e.setCancelled(true);
    }

    @EventHandler(priority = EventPriority.HIGHEST)
    public void onClose(InventoryCloseEvent e) {
        if (!(e.getPlayer() instanceof Player p)) return;
        if (!isOurGUI(e.getView().title())) return;
        UUID u = p.getUniqueId();
        if (!pending.contains(u)) return; // 已接受/拒绝，不管
        if (bookViewing.contains(u)) return; // 查看中，会自动回来
        // 异常关闭（ESC等），重开
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (p.isOnline() && pending.contains(u)) tryShow(p);
        });
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent e) {
        UUID u = e.getPlayer().getUniqueId();
        pending.remove(u); guiShown.remove(u); bookViewing.remove(u);
        BukkitTask t = authTimers.remove(u);
        if (t != null) t.cancel();
    }

    public void handleAccept(Player p) {
        UUID u = p.getUniqueId();
        // Pending is removed before closeInventory(), so the resulting onClose stops at its
        // pending check and does not reopen; a second accept is a no-op.
        if (!pending.contains(u)) return;
        pending.remove(u); guiShown.remove(u);
        manager.setAccepted(u, p.getName());
        p.hideBossBar(plugin.getBossBar());
        p.closeInventory();
        for (String line : plugin.getConfig().getStringList("accept-message")) {
            p.sendMessage(SER.deserialize(line.replaceAll("&([0-9a-fk-oru])", "§$1")));
        }
        plugin.getComponentLogger().info(SER.deserialize("§a玩家 " + p.getName() + " 已接受服务器协议"));
        BukkitTask t = authTimers.remove(u);
        if (t != null) t.cancel();
    }

    public void handleDecline(Player p) {
        UUID u = p.getUniqueId();
        if (!pending.contains(u)) return;
        pending.remove(u); guiShown.remove(u);
        p.hideBossBar(plugin.getBossBar());
        p.closeInventory();
        List<String> msg = plugin.getConfig().getStringList("decline-kick-message");
        // Configured lines are joined with newlines into a multi-line kick screen; an empty list
        // falls back to the built-in two-line text.
        String kickMsg = msg.isEmpty() ? "&c&l[ 您拒绝了服务器协议 ]\n&7您必须同意协议才能进入游戏。"
                                       : String.join("\n", msg);
        // The kick waits one tick, after the inventory has closed and the messages and log entry
        // have been sent.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            if (p.isOnline()) p.kick(SER.deserialize(kickMsg.replaceAll("&([0-9a-fk-oru])", "§$1")));
        });
        plugin.getComponentLogger().info(SER.deserialize("§c玩家 " + p.getName() + " 拒绝了服务器协议"));
        BukkitTask t = authTimers.remove(u);
        if (t != null) t.cancel();
    }

    public void reopen(Player p) {
        UUID u = p.getUniqueId();
        // This makes even a player who has already accepted pending again and shows the boss bar,
        // so tryShow always opens the GUI for an online player.
        if (!pending.contains(u)) { pending.add(u); p.showBossBar(plugin.getBossBar()); }
        tryShow(p);
    }

    private boolean isOurGUI(Component title) {
        if (title == null) return false;
        // The expected title component is rebuilt on each call and compared with equals(), so any
        // difference in formatting or text counts as a different inventory.
        return SER.deserialize(guiTitle.replaceAll("&([0-9a-fk-oru])", "§$1")).equals(title);
    }
}
