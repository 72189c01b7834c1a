/*
 * Builds a written book from the config's rules list for a player to read. The raw lines are
 * normalised first: divider lines become a marker, blank placeholders become empty lines, and
 * indented lines get a fixed two-space indent. Pagination then splits the lines at each marker and
 * after every six lines. Each page is rendered with a "num/total" header and clickable buttons
 * that run /rules accept and /rules decline. Text passes through bookColor so light colours stay
 * readable on the pale book page.
 */
package com.telvirix.rules.book;

import com.telvirix.rules.ServerRulesPlugin;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.entity.Player;

/**
 * 协议书构建工具
 *
 * <p>从 config.yml 的 rules 列表读取协议内容，
 * 构建可翻页的协议书。</p>
 */
public class RulesBookBuilder {

    private static final LegacyComponentSerializer SER = LegacyComponentSerializer.legacySection();

    private final ServerRulesPlugin plugin;

    public RulesBookBuilder(ServerRulesPlugin plugin) {
        this.plugin = plugin;
    }

    // ── 颜色转换（浅色换成适合书页的深色） ──────────────────────────

    private String bookColor(String text) {
        // Swaps light colours for darker ones in both & and § form: yellow to gold, white to
        // black, gray to dark gray.
        String r = text
            .replace("&e", "&6").replace("§e", "§6")
            .replace("&f", "&0").replace("§f", "§0")
            .replace("&7", "&8").replace("§7", "§8");
        // Turns the remaining & codes into § for the legacy parser; "&fHi &7x" becomes "&0Hi &8x"
        // and then "§0Hi §8x". Only lowercase code letters match.
        return r.replaceAll("&([0-9a-fk-oru])", "§$1");
    }

    private Component t(String text) {
        return SER.deserialize(bookColor(text));
    }

    // ── 主入口 ──────────────────────────────────────────────────────────────

    public Book build() {
        // 读取 config.yml 中的 rules 列表
        List<String> raw = plugin.getConfig().getStringList("rules");
        // With no configured rules the book still opens, showing a single red notice.
        if (raw == null || raw.isEmpty()) {
            raw = List.of("&c未配置协议内容，请联系管理员。");
        }

        // 清理：转换分割线、空行和缩进
        List<String> cleaned = cleanLines(raw);

        // 分页（每页最多 6 条）
        List<List<String>> pages = paginate(cleaned);

        List<Component> bookPages = new ArrayList<>();
        // Only the final page gets last = true, which selects the boxed button layout.
        for (int i = 0; i < pages.size(); i++) {
            bookPages.add(buildPage(pages.get(i), i + 1, pages.size(), i == pages.size() - 1));
        }
        // The book's title and author, with the page components.
        return Book.book(t("&0[ 服务器协议 ]"), t("&8Server"), bookPages);
    }

    /**
     * 清理配置行：
     * · 分割线（`------...`）→ 改为分页标记
     * · 以空白开头的行（子项）统一为两个空格缩进
     */
    private List<String> cleanLines(List<String> raw) {
        List<String> out = new ArrayList<>();
        for (String line : raw) {
            // Null entries are dropped in each pass.
            if (line == null) continue;
            // 含 30 个连续横线的行视为分割线
            if (line.contains("------------------------------")) {
                // The replacement contains a run of ━, which paginate and buildPage detect as a
                // page break.
                out.add("&8━━━━━━━━━━━━━━━━━━━━━━━━━");
                continue;
            }
            // 空行保留为空
            if (line.trim().isEmpty() || line.equals("\"\"") || line.equals("''")) {
                out.add("");
                continue;
            }
            // Colour codes are removed only for the indentation test, so "&7  - item" counts as
            // indented.
            String noColor = line.replaceAll("&[0-9a-fk-oru]", "");
            if (noColor.matches("^\\s.*")) {
                // 已有缩进：去掉前导颜色码和空白，统一缩进两个空格
                String content = line.replaceFirst("^(&[0-9a-fk-oru])*\\s*", "");
                out.add("  " + content);
            } else {
                out.add(line);
            }
        }
        return out;
    }

    // ── 构建单页 ────────────────────────────────────────────────────────────

    private Component buildPage(List<String> lines, int num, int total, boolean last) {
        StringBuilder sb = new StringBuilder();
        // Header such as "[ 服务器协议 ]  2/3" followed by one blank line.
        sb.append("&0[ 服务器协议 ]  &8").append(num).append("/").append(total).append("\n\n");

        for (String line : lines) {
            if (line == null) continue;
            if (line.contains("━━━━━━━━━━")) continue;
            sb.append(line).append("\n");
        }

        // The whole page body is parsed as one string, so a colour code keeps applying onto later
        // lines until another code replaces it.
        Component body = t(sb.toString());

        // Clicking runs /rules accept, which ServerRulesPlugin routes to the listener's accept
        // handler.
        Component a = t("&a&l[ 接受协议 ]")
            .clickEvent(ClickEvent.runCommand("/rules accept"))
            .hoverEvent(HoverEvent.showText(t("&a点击接受")));

        Component d = t("&c&l[ 拒绝协议 ]")
            .clickEvent(ClickEvent.runCommand("/rules decline"))
            .hoverEvent(HoverEvent.showText(t("&c点击拒绝将被踢出")));

        Component btns;
        // The last page shows framed buttons on separate lines; the other pages put both buttons
        // inline under the text.
        if (last) {
            btns = t("\n\n")
                .append(t("&a&l┌───────────────────┐\n"))
                .append(t("  ")).append(a).append(t("\n"))
                .append(t("&a&l└───────────────────┘\n\n"))
                .append(t("&c&l┌───────────────────┐\n"))
                .append(t("  ")).append(d).append(t("\n"))
                .append(t("&c&l└───────────────────┘"));
        } else {
            btns = t("  ").append(a).append(t("  ")).append(d);
        }

        return body.append(btns);
    }

    // ── 分页 ────────────────────────────────────────────────────────────────

    private List<List<String>> paginate(List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        List<String> cur = new ArrayList<>();
        // n mirrors cur.size() and is reset whenever a page is closed.
        int n = 0;
        for (String line : lines) {
            if (line == null) continue;
            if (line.contains("━━━━━━━━━━")) {
                // A divider closes the current page only if it has lines, so back-to-back dividers
                // or a leading divider create no empty page.
                if (!cur.isEmpty()) { pages.add(cur); cur = new ArrayList<>(); n = 0; }
                continue;
            }
            // The seventh line opens a new page: 14 lines without dividers give pages of 6, 6 and
            // 2.
            if (n >= 6) { pages.add(cur); cur = new ArrayList<>(); n = 0; }
            cur.add(line);
            n++;
        }
        if (!cur.isEmpty()) pages.add(cur);
        // Happens when every line was a divider, so the book always has at least one page.
        if (pages.isEmpty()) pages.add(List.of("&7(无内容)"));
        return pages;
    }

    // ── 便捷方法 ────────────────────────────────────────────────────────────

    public void openToPlayer(Player player) {
        // A fresh book is built on every call, so it picks up the current config.
        player.openBook(build());
    }
}
