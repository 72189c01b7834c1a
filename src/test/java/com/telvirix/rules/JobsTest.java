/*
 * Drives the plug-in end to end through console lines (joins, ticks, clicks, chat, moves, logins)
 * and checks the per-player lines the server prints, one test per feature. Each test may first
 * seed config.yml or players.yml with write, then calls start for a fresh plug-in in its own
 * folder, and uses run, which returns only what its own lines printed. Timing is counted in ticks:
 * the dialog opens 100 ticks after join, 160 after the book is read, one tick after an escape
 * close, and under AuthMe 40 ticks after join for a player already logged in, or 60 for one who
 * logs in at tick 45.
 */
package com.telvirix.rules;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telvirix.rules.book.RulesBookBuilder;
import com.telvirix.rules.document.RulesDocument;

import java.nio.file.Files;
import java.util.List;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.junit.jupiter.api.Test;

/** One test for each job of the plug-in, driven from the stand-in server's console. */
class JobsTest extends PluginHarness {

    @Test
    void startWritesTheConfigAndStopSavesTheAcceptances() throws Exception {
        // The start output reports how many accepted players were loaded, zero in a fresh folder,
        // and enabling writes the default config.yml.
        assertTrue(start(false).contains("已记录 0 名已同意玩家"));
        assertTrue(dataFile("config.yml").exists());
        run("join Alice", "tick 100", "click Alice 49");
        // Deleting players.yml after the accept means the file at the end can only come from the
        // save done on stop, not from the save at accept time.
        Files.delete(dataFile("players.yml").toPath());
        run("stop");
        assertTrue(Files.readString(dataFile("players.yml").toPath()).contains("name: Alice"));
    }

    @Test
    void firstJoinShowsTheDialogAfter100Ticks() throws Exception {
        start(false);
        // Tick 99 is one short of the 100-tick delay, so nothing may open yet; the single tick
        // after it crosses the delay.
        assertFalse(run("join Alice", "tick 99").contains("inventory opened"));
        String shown = run("tick 1");
        assertTrue(shown.contains("[Alice] inventory opened: [ 服务器协议 ]"), shown);
        // Splitting on the slot prefix gives one more piece than there are matches, so 54 means
        // all six rows of nine slots were printed.
        assertEquals(54, shown.split("\\]   slot ").length - 1);
        // Each entry is a slot number and a material prefix, so "34: RED_" matches
        // RED_STAINED_GLASS_PANE; slot 22 also checks the book's title, glint and first lore line.
        for (String slot : List.of("0: BLACK_STAINED", "37: GRAY_STAINED", "10: WHITE_STAINED", "4: OAK_SIGN",
                "22: KNOWLEDGE_BOOK \"[ 协议条款 ]\" glint\n[Alice]     lore: 一、基本规则", "49: EMERALD_BLOCK",
                "40: LIME", "48: LIME", "50: LIME", "43: REDSTONE_BLOCK", "34: RED_", "42: RED_", "44: RED_", "52: RED_")) {
            assertTrue(shown.contains("[Alice]   slot " + slot), slot);
        }
        var separator = server.getPlayer("Alice").getOpenInventory().getItem(22).getItemMeta().lore().get(4);
        assertEquals("§8§m------------------------------", LegacyComponentSerializer.legacySection().serialize(separator));
        assertTrue(shown.contains("[Alice] boss bar shown: [ 服务器协议 ] 请阅读并接受后再进入游戏"));
    }

    @Test
    void acceptByClickOrCommandIsRecorded() throws Exception {
        start(false);
        run("join Alice", "join Bob", "tick 100");
        // Alice accepts by clicking slot 49 and Bob by command, and both paths must give the same
        // boss bar hide, close and thank-you line.
        String accepted = run("click Alice 49", "chat Bob /rules accept");
        for (String who : List.of("Alice", "Bob")) {
            assertTrue(accepted.contains("[" + who + "] boss bar hidden"), who);
            assertTrue(accepted.contains("[" + who + "] inventory closed\n[" + who + "] chat: ✔ 感谢您接受服务器协议"), who);
        }
        String data = Files.readString(dataFile("players.yml").toPath());
        // uuid gives the same UUID the server gives the name, so the players.yml key can be
        // matched, with accepted-at written as a quoted string.
        assertTrue(data.contains(uuid("Alice") + ":\n    name: Alice\n    accepted-at: '"), data);
        assertTrue(data.contains("name: Bob"), data);
        // Rejoining and waiting 200 ticks, twice the delay, shows that a recorded acceptance stops
        // the dialog.
        assertFalse(run("quit Alice", "join Alice", "tick 200").contains("[Alice] inventory opened"));
    }

    @Test
    void declineKicksWithTheConfiguredMessage() throws Exception {
        // This replaces the jar's config before start; each list entry becomes one kick line, with
        // the & colour codes absent from the printed text.
        write("config.yml", "decline-kick-message: ['&c再见', '&7下次再来']\n");
        start(false);
        run("join Alice", "join Bob", "tick 100");
        String declined = run("click Alice 43", "chat Bob /rules decline");
        assertTrue(declined.contains("[Alice] boss bar hidden") && declined.contains("[Alice] inventory closed"), declined);
        assertTrue(declined.contains("[Bob] inventory closed"), declined);
        // The kick comes one tick after the decline, while the close and boss bar hide happen at
        // once.
        String kicked = run("tick 1");
        assertTrue(kicked.contains("[Alice] kicked: 再见\n[Alice] 下次再来\n"), kicked);
        assertTrue(kicked.contains("[Bob] kicked: 再见"), kicked);
        // A kicked player is gone from the server's player map.
        assertNull(server.getPlayer("Alice"));
    }

    @Test
    void theDialogFreezesMovesAndCommands() throws Exception {
        start(false);
        run("join Alice", "tick 100");
        // 0.9 64.5 0.1 floors to block 0 64 0 and is allowed, while block 2 64 0 is cancelled with
        // an action-bar warning, so only a move into another block counts.
        assertTrue(run("move Alice 0.9 64.5 0.1").contains("move to 0.9 64.5 0.1: allowed"));
        assertTrue(run("move Alice 2 64 0").contains("[Alice] action bar: 请先接受或拒绝服务器协议\n[Alice] move to 2 64 0: cancelled"));
        // While the dialog is pending, other commands are refused but /协议 and /rules still run;
        // after accepting, /help reaches the server and is unknown.
        assertTrue(run("chat Alice /help").contains("[Alice] chat: 请先接受或拒绝服务器协议"));
        assertTrue(run("chat Alice /协议").contains("[Alice] inventory opened"));
        assertTrue(run("chat Alice /rules accept").contains("感谢您接受服务器协议"));
        assertTrue(run("move Alice 2 64 0").contains(": allowed"));
        assertTrue(run("chat Alice /help").contains("Unknown command"));
    }

    @Test
    void everyClickAndDragInTheDialogIsCancelled() throws Exception {
        start(false);
        run("join Alice", "tick 100");
        // Slot 70 lies outside the 54-slot dialog and is still cancelled, as is the drag.
        String out = run("click Alice 10", "click Alice 4", "click Alice 70", "drag Alice 12");
        for (String action : List.of("click 10", "click 4", "click 70", "drag 12")) {
            assertTrue(out.contains("[Alice] " + action + ": cancelled"), action);
        }
    }

    @Test
    void theBookPrintsTheRulesAndTheDialogReturns() throws Exception {
        start(false);
        run("join Alice", "tick 100");
        // Clicking the book closes the dialog and prints the full rules to chat, with accept and
        // decline as clickable text marked by <click ...>.
        String read = run("click Alice 22");
        assertTrue(read.contains("[Alice] inventory closed\n[Alice] chat: ===== 服务器协议 全部条款 ====="), read);
        assertTrue(read.contains("[Alice] chat: 1. 禁止使用外挂、作弊客户端\n"), read);
        assertTrue(read.contains("[Alice] chat: ------------------------------------------\n"), read);
        assertTrue(read.contains("[ 接受协议 ] <click /rules accept>    [ 拒绝协议 ] <click /rules decline>"), read);
        assertFalse(read.contains("inventory opened"));
        // The dialog stays shut for 159 ticks after reading and reopens on the 160th.
        assertFalse(run("tick 159").contains("inventory opened"));
        assertTrue(run("tick 1").contains("[Alice] inventory opened"));
    }

    @Test
    void escapeReopensTheDialogOnTheNextTick() throws Exception {
        start(false);
        run("join Alice", "tick 100");
        assertTrue(run("close Alice").contains("[Alice] inventory closed"));
        assertTrue(run("tick 1").contains("[Alice] inventory opened"));
    }

    @Test
    void rulesReopensTheDialogForAPlayerWhoAccepted() throws Exception {
        // Alice is seeded as accepted an hour ago, so joining shows nothing, yet /rules still
        // shows her the boss bar and the dialog.
        write("players.yml", "players:\n" + accepted("Alice", 1));
        start(false);
        assertFalse(run("join Alice", "tick 100").contains("inventory opened"));
        String out = run("chat Alice /rules");
        assertTrue(out.contains("[Alice] boss bar shown") && out.contains("[Alice] inventory opened"), out);
    }

    @Test
    void reloadRereadsTheConfigForHoldersOfThePermission() throws Exception {
        start(false);
        write("config.yml", "rules: ['&f新规则一']\n");
        // A config written after start takes effect only through reload, which the console may
        // always run.
        assertTrue(run("serverrules reload").contains("[console] ✔ 配置已重载!"));
        assertTrue(run("join Alice", "tick 100").contains("[Alice]     lore: 新规则一"));
        assertTrue(run("chat Alice /rules reload").contains("[Alice] chat: 你没有权限执行此命令"));
        // Being op gives Alice the permission that she lacked a line earlier.
        assertTrue(run("op Alice", "chat Alice /rules reload").contains("[Alice] chat: ✔ 配置已重载!"));
    }

    @Test
    void tabCompletesReloadForHoldersOnly() throws Exception {
        start(false);
        run("join Alice");
        // The trailing space leaves an empty last word, so the first argument is being completed;
        // reload is offered only to an op, and nothing is offered after it.
        assertTrue(run("tab Alice /serverrules ").contains("[Alice] completions: []"));
        assertTrue(run("op Alice", "tab Alice /serverrules ").contains("[Alice] completions: [reload]"));
        assertTrue(run("tab Alice /rules reload ").contains("[Alice] completions: []"));
    }

    @Test
    void acceptancesAreRenewedByTheConfig() throws Exception {
        write("config.yml", "re-agreement-interval: 7\n");
        // With a 7-day interval, Alice's acceptance from 8 days ago is due again and Bob's from 1
        // day ago is not.
        write("players.yml", "players:\n" + accepted("Alice", 8 * 24) + accepted("Bob", 24));
        start(false);
        String joined = run("join Alice", "join Bob", "tick 100");
        assertTrue(joined.contains("[Alice] inventory opened"));
        assertFalse(joined.contains("[Bob] inventory opened"));
        write("config.yml", "force-every-join: true\n");
        // Bob must quit and rejoin because the check runs on join, and force-every-join then shows
        // the dialog despite his recent acceptance.
        run("serverrules reload", "quit Bob");
        assertTrue(run("join Bob", "tick 100").contains("[Bob] inventory opened"));
    }

    @Test
    void withAuthMeTheDialogWaitsForTheLogin() throws Exception {
        start(true);
        run("join Alice", "login Alice");
        assertFalse(run("tick 39").contains("inventory opened"));
        assertTrue(run("tick 1").contains("[Alice] inventory opened"));
        // Bob logs in only at tick 45, so the dialog waits until tick 60 after his join.
        run("join Bob", "tick 45", "login Bob");
        assertFalse(run("tick 14").contains("inventory opened"));
        assertTrue(run("tick 1").contains("[Bob] inventory opened"));
    }

    @Test
    void quittingClearsThePendingStateAndTheTimers() throws Exception {
        write("players.yml", "players:\n" + accepted("Alice", 1));
        start(true);
        // /rules makes the accepted Alice pending again, and quitting must clear that, or her move
        // after rejoining would be cancelled.
        run("join Alice", "chat Alice /rules", "quit Alice", "join Alice");
        assertTrue(run("move Alice 5 64 5").contains(": allowed"));
        // Bob's quit must cancel the timers of his first join, so only the second join's schedule
        // opens the dialog 40 ticks after his login.
        run("join Bob", "quit Bob", "join Bob", "login Bob");
        assertTrue(run("tick 40").contains("[Bob] inventory opened"));
    }

    @Test
    void acceptancesSurviveARestart() throws Exception {
        start(false);
        run("join Alice", "tick 100", "click Alice 49", "stop");
        // A restart in the same folder reads the saved acceptance, so the count is 1 and no dialog
        // follows.
        assertTrue(start(false).contains("已记录 1 名已同意玩家"));
        assertFalse(run("join Alice", "tick 100").contains("inventory opened"));
    }

    @Test
    void otherPluginsOpenTheRulesBook() throws Exception {
        start(false);
        run("join Alice");
        // This calls the book builder directly, as another plug-in would, so take collects the
        // output instead of run.
        new RulesBookBuilder(plugin).openToPlayer(server.getPlayer("Alice"));
        String book = take();
        // The book's first page carries the title and a 1/2 page count.
        assertTrue(book.contains("[Alice] book opened: [ 服务器协议 ]\n[Alice] page 1: [ 服务器协议 ]  1/2\n"), book);
        assertTrue(book.contains("[Alice]   - 包括透视、飞行、加速等\n"), book);
        assertTrue(book.contains("[ 接受协议 ] <click /rules accept>  [ 拒绝协议 ] <click /rules decline>\n[Alice] page 2"), book);
        assertTrue(book.contains("┌───────────────────┐\n[Alice]   [ 拒绝协议 ] <click /rules decline>\n"), book);
    }

    @Test
    void otherPluginsSendTheRulesDocument() throws Exception {
        start(false);
        run("join Alice");
        // The document goes to chat with the accept and decline buttons inside a boxed frame.
        new RulesDocument(plugin).sendToPlayer(server.getPlayer("Alice"));
        String document = take();
        assertTrue(document.contains("[Alice] chat: 1. 禁止使用外挂、作弊客户端\n"), document);
        assertTrue(document.contains("[Alice] chat: |     [ 接受协议 ] <click /rules accept>     |"), document);
        assertTrue(document.contains("[Alice] chat: |     [ 拒绝协议 ] <click /rules decline>     |"), document);
    }
}
