/*
 * Checks the rules the jobs rest on: re-agreement timing and players.yml parsing through the
 * agreement manager, book pagination and colour mapping, one dialog inventory shared by all
 * players, command usage replies, the kick-message fallback, and that reading the book brings the
 * dialog back only while a player is still pending.
 */
package com.telvirix.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvirix.rules.book.RulesBookBuilder;
import com.telvirix.rules.manager.PlayerAgreementManager;

import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

/** The rules and branches that the jobs rest on. */
class RulesTest extends PluginHarness {

    @Test
    void reAgreementIsDueAfterWholeDays() throws Exception {
        // Alice accepted 6 days 23 hours ago and Bob 7 days 1 hour ago, so with 7 days Alice is
        // not yet due and Bob is, which shows whole days are counted.
        write("players.yml", "players:\n" + accepted("Alice", 6 * 24 + 23) + accepted("Bob", 7 * 24 + 1));
        start(false);
        PlayerAgreementManager manager = plugin.getManager();
        // With -1 an unknown player must agree and accepted Alice need not, while 0 makes even her
        // hour-old acceptance due.
        assertTrue(manager.needsReAgree(uuid("Nobody"), -1));
        assertFalse(manager.needsReAgree(uuid("Alice"), -1));
        assertTrue(manager.needsReAgree(uuid("Alice"), 0));
        assertFalse(manager.needsReAgree(uuid("Alice"), 7));
        assertTrue(manager.needsReAgree(uuid("Bob"), 7));
    }

    @Test
    void malformedPlayerEntriesAreSkippedAndAMissingTimeIsNow() throws Exception {
        // The three entries have a bad UUID key, an unparsable time and no time at all; only Alice
        // is counted, and her missing time is taken as now, so a 1-day interval is not due.
        write("players.yml", "players:\n  not-a-uuid: {name: X, accepted-at: '2026-01-01 00:00:00'}\n"
                + "  " + uuid("Bad") + ": {name: Bad, accepted-at: 'yesterday'}\n"
                + "  " + uuid("Alice") + ": {name: Alice}\n");
        assertTrue(start(false).contains("已记录 1 名已同意玩家"));
        assertFalse(plugin.getManager().hasAccepted(uuid("Bad")));
        assertFalse(plugin.getManager().needsReAgree(uuid("Alice"), 1));
    }

    @Test
    void bookPagesHoldSixLinesBreakAtSeparatorsAndDarkenColours() throws Exception {
        String separator = "'------------------------------'";
        // A leading separator gives no empty page, two separators in a row give one break, and six
        // lines fill a page, so 七 starts page 2 and 八 page 3; &e becomes §6, &f becomes §0, and
        // three leading spaces shrink to two.
        write("config.yml", "rules: [" + separator + ", '&e一', '&f二', '&7   - 三', 四, 五, 六, 七, "
                + separator + ", " + separator + ", 八]\n");
        start(false);
        List<Component> pages = new RulesBookBuilder(plugin).build().pages();
        assertEquals(3, pages.size());
        String first = PlainTextComponentSerializer.plainText().serialize(pages.get(0));
        assertTrue(first.contains("一\n二\n  - 三\n四\n五\n六\n") && !first.contains("七"), first);
        assertTrue(PlainTextComponentSerializer.plainText().serialize(pages.get(1)).contains("\n七\n"));
        assertTrue(PlainTextComponentSerializer.plainText().serialize(pages.get(2)).contains("\n八\n"));
        String colours = LegacyComponentSerializer.legacySection().serialize(pages.get(0));
        assertTrue(colours.contains("§6一") && colours.contains("§0二") && !colours.contains("§e"), colours);

        // An empty rules list still gives one page, carrying the not-configured message.
        write("config.yml", "rules: []\n");
        run("serverrules reload");
        pages = new RulesBookBuilder(plugin).build().pages();
        assertEquals(1, pages.size());
        assertTrue(PlainTextComponentSerializer.plainText().serialize(pages.get(0)).contains("未配置协议内容，请联系管理员。"));
    }

    @Test
    void oneDialogServesEveryoneUntilTheRulesChange() throws Exception {
        start(false);
        run("join Alice", "join Bob", "tick 100");
        Inventory dialog = server.getPlayer("Alice").getOpenInventory();
        // Alice and Bob are shown the same Inventory object, and only a reload with new rules
        // builds another one.
        assertSame(dialog, server.getPlayer("Bob").getOpenInventory());
        write("config.yml", "rules: [新规则]\n");
        run("serverrules reload", "chat Alice /rules");
        assertNotSame(dialog, server.getPlayer("Alice").getOpenInventory());
    }

    @Test
    void commandsRefuseWhatTheyCannotDo() throws Exception {
        start(false);
        // The console is refused /rules, and /serverrules gives one usage line without an argument
        // and another for an unknown one.
        assertEquals("[console] 只有玩家可用\n", run("rules"));
        assertEquals("[console] 用法: /serverrules reload\n", run("serverrules"));
        assertEquals("[console] 用法: /serverrules reload - 重载配置\n", run("serverrules foo"));
        run("join Alice");
        assertTrue(run("chat Alice /rules foo").contains("[Alice] chat: 用法: /rules [accept|decline|reload]"));
        assertTrue(run("chat Alice /serverrules reload").contains("[Alice] chat: 你没有权限执行此命令"));
    }

    @Test
    void anEmptyKickMessageFallsBackToTheBuiltInText() throws Exception {
        write("config.yml", "decline-kick-message: []\n");
        start(false);
        run("join Alice", "chat Alice /rules decline");
        // An empty kick list falls back to a built-in two-line message.
        assertTrue(run("tick 1").contains("[Alice] kicked: [ 您拒绝了服务器协议 ]\n[Alice] 您必须同意协议才能进入游戏。\n"));
    }

    @Test
    void theDialogComesBackAfterReadingOnlyWhilePending() throws Exception {
        start(false);
        // Once accepted, the reopen due 160 ticks after reading does nothing.
        run("join Alice", "tick 100", "click Alice 22", "chat Alice /rules accept");
        assertFalse(run("tick 160").contains("inventory opened"));
    }
}
