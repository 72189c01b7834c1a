/*
 * Shows the same rules as framed chat messages instead of a book. sendToPlayer prints a boxed
 * header and a greeting. sendRules then sends each configured rule line as its own message,
 * replacing dividers with a struck-through dash line. Two five-line boxes follow, whose middle
 * lines run /rules accept and /rules decline when clicked, and a closing hint explains that the
 * commands can also be typed.
 */
package com.telvirix.rules.document;

import com.telvirix.rules.ServerRulesPlugin;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

/**
 * 交互式协议文档展示（纯聊天框版）
 *
 * <p>在聊天栏发送带框的协议正文，末尾自带 [接受] / [拒绝] 可点击按钮。
 * 每行独立发送。</p>
 */
public class RulesDocument {

    private static final LegacyComponentSerializer SER = LegacyComponentSerializer.legacySection();

    private final ServerRulesPlugin plugin;

    public RulesDocument(ServerRulesPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Replaces every '&' with '§', including ones not followed by a code letter, then parses the
     * legacy text.
     */
    private Component c(String msg) {
        return SER.deserialize(msg.replace('&', '§'));
    }

    /**
     * 向玩家发送完整协议文档（含可点击按钮）
     */
    public void sendToPlayer(Player player) {
        // 空行分隔
        sendEmptyLines(player, 2);

        // ===== 文档头部 =====
        sendLine(player, "&8+=========================================+");
        sendLine(player, "&8|                                           |");
        sendLine(player, "&8|          &6&l[ 服务器协议 ]                &8|");
        sendLine(player, "&8|          &7&l  Server Rules                &8|");
        sendLine(player, "&8|                                           |");
        sendLine(player, "&8+=========================================+");
        sendEmptyLine(player);

        sendLine(player, "&f尊敬的冒险家：");
        sendLine(player, "&7欢迎来到本服务器！为保障公平游戏环境和良好的社区氛围，");
        sendLine(player, "&7请您仔细阅读以下协议条款。点击底部 &a【接受协议】&7 即表示");
        sendLine(player, "&7您同意并遵守以下所有规定。");
        sendEmptyLine(player);

        // ===== 协议正文 =====
        sendRules(player);

        sendLine(player, "&8+-----------------------------------------+");
        sendEmptyLine(player);

        // ===== 按钮区 =====
        sendLine(player, "&8|  &7请作出你的选择：");
        sendEmptyLine(player);

        sendClickButton(player, "&a&l[ 接受协议 ]", "/rules accept",
            "&a点击接受服务器协议，继续游戏", "&a");

        sendEmptyLine(player);

        sendClickButton(player, "&c&l[ 拒绝协议 ]", "/rules decline",
            "&c点击拒绝协议（将被踢出服务器）", "&c");

        sendEmptyLine(player);
        sendLine(player, "&8+=========================================+");
        sendEmptyLine(player);

        sendLine(player, "&e! &e请使用鼠标点击上方按钮作出选择");
        sendLine(player, "&7你也可以输入 &6/rules accept &7或 &6/rules decline &7来操作");
        sendEmptyLine(player);
    }

    /** 发送协议正文（每行独立发送） */
    private void sendRules(Player player) {
        // Read on every call, so a reload changes the next display.
        List<String> rules = plugin.getConfig().getStringList("rules");
        if (rules == null || rules.isEmpty()) {
            sendLine(player, "&c未配置协议内容，请联系管理员。");
            return;
        }

        for (String line : rules) {
            if (line == null) continue;
            // 分割线行替换为删除线样式的横线
            if (line.contains("------------------------------")) {
                // &8&m draws the dashes in dark gray with strikethrough.
                sendLine(player, "&8&m------------------------------------------");
                continue;
            }
            // 直接发送原始行
            player.sendMessage(c(line));
        }
    }

    // ==================== 按钮工具 ====================

    /** 发送一个带框的可点击按钮 */
    private void sendClickButton(Player player, String label, String command, String hoverText, String colorCode) {
        // Each button is five messages; only the middle one carries the click and hover events,
        // while the frame lines are plain text in colorCode.
        Component line1 = c(colorCode + "+----------------------------+");
        Component line2 = c(colorCode + "|                            |");

        // 中间按钮行
        Component btnLabel = c(label)
            .clickEvent(ClickEvent.runCommand(command))
            .hoverEvent(HoverEvent.showText(c(hoverText)));

        // The closing segment repeats colorCode so the right bar is drawn in the frame colour
        // rather than the label's style.
        Component paddedText = c(colorCode + "|     ").append(btnLabel).append(c("     " + colorCode + "|"));

        Component line4 = c(colorCode + "|                            |");
        Component line5 = c(colorCode + "+----------------------------+");

        player.sendMessage(line1);
        player.sendMessage(line2);
        player.sendMessage(paddedText);
        player.sendMessage(line4);
        player.sendMessage(line5);
    }

    // ==================== 工具 ====================

    private void sendLine(Player player, String msg) {
        player.sendMessage(c(msg));
    }

    /**
     * An empty text component serves as a blank chat line.
     */
    private void sendEmptyLine(Player player) {
        player.sendMessage(Component.text(""));
    }

    private void sendEmptyLines(Player player, int count) {
        // A count of zero or less sends nothing.
        for (int i = 0; i < count; i++) {
            player.sendMessage(Component.text(""));
        }
    }
}
