/*
 * Runs the rules-agreement plugin: on enable it writes the default config, builds the agreement
 * manager and the join listener (which receives the manager), registers the listener and logs the
 * stored acceptance count. /rules works only for players and routes to the listener's reopen,
 * accept and decline handlers or to the shared reload. /serverrules reload works for any sender
 * holding the reload permission. One boss bar is created on first request and then reused, and the
 * manager's data is saved on disable.
 */
package com.telvirix.rules;

import com.telvirix.rules.listener.PlayerJoinListener;
import com.telvirix.rules.manager.PlayerAgreementManager;

import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.jetbrains.annotations.NotNull;

/**
 * 服务器协议插件 - 主类
 *
 * <p>功能：
 * <ul>
 *   <li>/rules、/rules accept、/rules decline</li>
 *   <li>/serverrules reload（需 serverrules.admin.reload 权限）</li>
 *   <li>检测 AuthMe 是否存在</li>
 * </ul>
 */
public class ServerRulesPlugin extends JavaPlugin {

    /**
     * Shared parser that turns §-prefixed legacy colour codes into components for log lines,
     * messages and the boss bar title.
     */
    private static final LegacyComponentSerializer SER = LegacyComponentSerializer.legacySection();

    // ==================== 字段 ====================
    /** 玩家同意数据管理器 */
    private PlayerAgreementManager manager;
    /** 事件监听器 */
    private PlayerJoinListener listener;
    /** Boss 血条实例（延迟创建） */
    private BossBar bossBar;

    // ==================== 生命周期 ====================

    @Override
    public void onEnable() {
        // 1. 确保配置文件存在
        saveDefaultConfig();

        // 2. 初始化核心组件
        this.manager = new PlayerAgreementManager(this);
        // The manager must exist first because the listener is constructed with it.
        this.listener = new PlayerJoinListener(this, manager);

        // 3. 注册事件监听器
        getServer().getPluginManager().registerEvents(listener, this);

        // 4. 检测 AuthMe
        boolean hasAuthMe = getServer().getPluginManager().getPlugin("AuthMe") != null;
        // hasAuthMe is only used to choose whether this log line is written.
        if (hasAuthMe) {
            getComponentLogger().info(SER.deserialize("§a检测到 AuthMe，使用 API 轮询检测登录状态"));
        }

        // 5. 启动完成日志
        getComponentLogger().info(SER.deserialize("§a========== ServerRules =========="));
        getComponentLogger().info(SER.deserialize("§a  插件已成功加载!"));
        // The count is read right after the manager is constructed, so it reflects whatever the
        // manager holds at startup.
        getComponentLogger().info(SER.deserialize("§a  已记录 " + manager.getAcceptedCount() + " 名已同意玩家"));
        getComponentLogger().info(SER.deserialize("§a================================"));
    }

    @Override
    public void onDisable() {
        // manager stays null if onEnable failed before constructing it, so the check avoids saving
        // from a half-started plugin.
        if (manager != null) manager.saveData();
    }

    // ==================== 命令处理 ====================

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command,
                              @NotNull String label, @NotNull String[] args) {

        // ── /rules 命令 ──
        if (command.getName().equalsIgnoreCase("rules")) {
            // The pattern variable p is bound only for players; console and command blocks get a
            // plain refusal and the handler stops there.
            if (!(sender instanceof Player p)) {
                sender.sendMessage("只有玩家可用");
                return true;
            }
            // A bare /rules reopens the rules for the player through the listener.
            if (args.length == 0) { listener.reopen(p); return true; }
            // Reload through /rules still goes through doReload, so the same permission check
            // applies.
            if (args[0].equalsIgnoreCase("reload")) return doReload(p); // 快捷重载
            if (args[0].equalsIgnoreCase("accept"))  { listener.handleAccept(p);  return true; }
            if (args[0].equalsIgnoreCase("decline"))  { listener.handleDecline(p);  return true; }
            // Returning false makes Bukkit show the command's usage text for an unknown
            // subcommand.
            return false;
        }

        // ── /serverrules <reload> ──
        if (command.getName().equalsIgnoreCase("serverrules")) {
            if (args.length == 0) {
                sender.sendMessage("§c用法: /serverrules reload");
                return true;
            }
            if (args[0].equalsIgnoreCase("reload")) return doReload(sender);
            return false;
        }

        // Reached only for a command registered to this plugin under another name.
        return false;
    }

    /**
     * 执行配置重载
     * 权限: serverrules.admin.reload
     */
    private boolean doReload(@NotNull CommandSender sender) {
        // Returning true after refusing keeps Bukkit from also printing the usage text.
        if (!sender.hasPermission("serverrules.admin.reload")) {
            sender.sendMessage(SER.deserialize("§c你没有权限执行此命令 (需要 serverrules.admin.reload)"));
            return true;
        }
        // RulesBookBuilder and RulesDocument call getConfig() on every build or send, so edited
        // rules show up the next time they are opened.
        reloadConfig();
        sender.sendMessage(SER.deserialize("§a✔ 配置已重载!"));
        getComponentLogger().info(SER.deserialize("§a配置已被 " + sender.getName() + " 重载"));
        return true;
    }

    /** Tab 补全 */
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command c,
                                               @NotNull String alias, @NotNull String[] args) {
        // Completion ignores which command is typed: "reload" is offered only for the first
        // argument and only to holders of the reload permission; everyone else gets an empty list.
        if (args.length == 1 && sender.hasPermission("serverrules.admin.reload"))
            return List.of("reload");
        return List.of();
    }

    // ==================== 公共 API ====================

    /**
     * 获取/创建 Boss 血条实例
     * <p>首次调用时创建</p>
     */
    public BossBar getBossBar() {
        // Created once and then returned as the same instance every time: a full (1.0) red
        // progress bar.
        if (bossBar == null) {
            bossBar = BossBar.bossBar(
                SER.deserialize("§e§l[ 服务器协议 ] §e请阅读并接受后再进入游戏"),
                1.0f, BossBar.Color.RED, BossBar.Overlay.PROGRESS
            );
        }
        return bossBar;
    }

    public PlayerAgreementManager getManager()  { return manager; }
    public PlayerJoinListener    getListener() { return listener; }
}
