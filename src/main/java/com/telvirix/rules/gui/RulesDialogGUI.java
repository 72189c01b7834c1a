/*
 * Builds a six-row, 54-slot chest inventory that shows the server rules for acceptance. It has a
 * bordered glass background, a sign header in slot 4, a knowledge book in slot 22 whose lore holds
 * the configured rules, and accept and decline blocks framed by coloured panes. The constructor
 * keys the build on the configured title and rules. It reuses a static inventory shared by every
 * instance when the key matches the last build; otherwise it builds a new one and caches it. The
 * public slot constants let click handling map raw slots to actions.
 */
package com.telvirix.rules.gui;

import com.telvirix.rules.ServerRulesPlugin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * 服务器协议确认界面（6行，54格）
 *
 * 模块说明：
 * - 【背景】 黑色边框，第5行灰色，其余白色
 * - 【标题标识】 位于第1行第5格
 * - 【内容区】 中央知识之书（22）展示全部条款
 * - 【按钮区】 接受（49）/ 拒绝（43）
 * - 【缓存】 标题与条款未变时复用同一库存
 */
public class RulesDialogGUI {
    /**
     * Legacy section-sign serializer; every text passes through an '&'-to-'§' conversion before it
     * is deserialized.
     */
    private static final LegacyComponentSerializer SER = LegacyComponentSerializer.legacySection();

    private static final int ROWS        = 6;
    public  static final int SIZE        = ROWS * 9;
    public  static final int ACCEPT_SLOT = 49;
    public  static final int DECLINE_SLOT= 43;

    /**
     * Shared across all instances, so every GUI built while the key is unchanged opens the very
     * same Inventory object; null forces the first construction to build.
     */
    private static Inventory cachedInv  = null;
    private static String    cachedHash = "";

    private final ServerRulesPlugin plugin;
    private Inventory inventory;

    public RulesDialogGUI(ServerRulesPlugin plugin) {
        this.plugin = plugin;
        String title = plugin.getConfig().getString("gui-title", "&8&l[ 服务器协议 ]");
        // The key joins the raw title text with the rules list's hashCode, so editing either one
        // normally triggers a rebuild.
        String hash = title + "|" + plugin.getConfig().getStringList("rules").hashCode();
        if (cachedInv != null && cachedHash.equals(hash)) {
            inventory = cachedInv;
        } else {
            // The title turns every '&' into '§', whereas c() converts only an '&' that is
            // followed by a recognised code character.
            inventory = Bukkit.createInventory(null, SIZE,
                    SER.deserialize(title.replace('&', '§')));
            build();
            cachedInv  = inventory;
            cachedHash = hash;
        }
    }

    private Component c(String t) {
        // Only '&' followed by 0-9, a-f, k-o, r or u is converted; for example "&6&lX" becomes
        // "§6§lX", while "&z" stays literal.
        return SER.deserialize(t.replaceAll("&([0-9a-fk-oru])", "§$1"));
    }

    private void build() {
        // Order matters: bg() fills all 54 slots, and the later steps overwrite slots 4, 22, 34,
        // 40, 42-44, 48-50 and 52.
        bg(); titleBar(); content(); buttons();
    }

    // ── 背景 ──────────────────────────────────────────────────
    private void bg() {
        ItemStack blackPane  = pane(Material.BLACK_STAINED_GLASS_PANE,  "&8 ");
        ItemStack whitePane  = pane(Material.WHITE_STAINED_GLASS_PANE,  "&f ");
        ItemStack grayPane   = pane(Material.GRAY_STAINED_GLASS_PANE,   "&7 ");

        for (int s = 0; s < SIZE; s++) {
            // For example, slot 22 gives row 2, col 4, an interior slot, so it is white until
            // content() replaces it.
            int row = s / 9, col = s % 9;
            // 完整黑色边框
            if (row == 0 || row == ROWS - 1 || col == 0 || col == 8) {
                inventory.setItem(s, blackPane);
            }
            else if (row == 4) {
                inventory.setItem(s, grayPane);
            } else {
                inventory.setItem(s, whitePane);
            }
        }
    }

    // ── 标题条 ────────────────────────────────────────────────
    private void titleBar() {
        inventory.setItem(4, item(Material.OAK_SIGN,
                "&6&l[ 服务器协议 ]",
                List.of("&7将鼠标移到中间的",
                        "&7知识之书上查看全部条款",
                        "&7阅读完毕在底部做出选择")));
    }

    // ── 内容区 ────────────────────────────────────────────────
    private void content() {
        List<String> rules = plugin.getConfig().getStringList("rules");
        // When the key is missing or empty, a single red notice line takes the place of the rules,
        // so the book always has lore.
        if (rules == null || rules.isEmpty()) {
            rules = List.of("&c未配置协议内容，请联系管理员。");
        }
        List<String> lore = new ArrayList<>();
        for (String line : rules) {
            if (line == null) continue;
            // Any line containing thirty dashes is swapped for a fixed dark strikethrough divider;
            // other lines keep their own colour codes.
            if (line.contains("------------------------------")) {
                lore.add("&8&m------------------------------");
            } else {
                lore.add(line);
            }
        }

        inventory.setItem(22, item(Material.KNOWLEDGE_BOOK,
            "&6&l[ 协议条款 ]",
            lore, true));
    }

    // ── 按钮区 ────────────────────────────────────────────────
    private void buttons() {
        // 接受按钮 (底行中间) - 绿色
        inventory.setItem(ACCEPT_SLOT, item(Material.EMERALD_BLOCK,
            "&a&l[ 接受协议 ]",
            List.of(
                "",
                "&a&l点击接受协议",
                "&7点击即表示同意以上所有条款",
                "",
                "&8>> 点击接受"
            ), true));
        // 接受按钮周围绿色背景
        ItemStack limePane = pane(Material.LIME_STAINED_GLASS_PANE, "&a ");
        // Slot 40 is row 4, col 4, directly above slot 49 (row 5, col 4); slots 48 and 50
        // overwrite black border panes.
        inventory.setItem(40, limePane);  // 上方
        inventory.setItem(48, limePane);  // 左
        inventory.setItem(50, limePane);  // 右

        // 拒绝按钮 (第5行右侧) - 红色
        inventory.setItem(DECLINE_SLOT, item(Material.REDSTONE_BLOCK,
            "&c&l[ 拒绝协议 ]",
            List.of(
                "",
                "&c&l点击拒绝协议",
                "&7点击将被踢出服务器",
                "",
                "&8>> 点击拒绝"
            ), false));
        // 拒绝按钮周围红色背景
        ItemStack redPane = pane(Material.RED_STAINED_GLASS_PANE, "&c ");
        // With DECLINE_SLOT 43 at row 4, col 7: slot 34 is row 3, col 7; slot 52 is row 5, col 7;
        // slots 42 and 44 are row 4, cols 6 and 8, and slot 44 replaces a border pane.
        inventory.setItem(34, redPane);  // 上方
        inventory.setItem(52, redPane);  // 下
        inventory.setItem(42, redPane);  // 左
        inventory.setItem(44, redPane);  // 右
    }

    // ── 工具 ──────────────────────────────────────────────────
    private ItemStack pane(Material mat, String name) {
        ItemStack item = new ItemStack(mat);
        ItemMeta  m    = item.getItemMeta();
        if (m != null) {
            // Italic is turned off because the client renders custom item names and lore in
            // italics by default.
            m.displayName(c(name).decoration(TextDecoration.ITALIC, false));
            m.lore(new ArrayList<>());
            item.setItemMeta(m);
        }
        return item;
    }

    private ItemStack item(Material mat, String name, List<String> lore) {
        return item(mat, name, lore, false);
    }

    private ItemStack item(Material mat, String name, List<String> lore, boolean glint) {
        ItemStack item = new ItemStack(mat);
        ItemMeta  m    = item.getItemMeta();
        if (m != null) {
            m.displayName(c(name).decoration(TextDecoration.ITALIC, false));
            // A null or empty lore list leaves the item's lore untouched instead of setting an
            // empty one.
            if (lore != null && !lore.isEmpty()) {
                m.lore(lore.stream()
                        .map(line -> c(line).decoration(TextDecoration.ITALIC, false))
                        .toList());
            }
            if (glint) {
                // Glint is forced on without any real enchantment; the accept button and the book
                // use it, the decline button does not.
                m.setEnchantmentGlintOverride(true);
            }
            item.setItemMeta(m);
        }
        return item;
    }

    // ── 公开 ──────────────────────────────────────────────────
    public void open(Player p) { p.openInventory(inventory); }
}
