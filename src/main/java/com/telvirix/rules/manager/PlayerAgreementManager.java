/*
 * Records which players accepted the server agreement and when. Records are kept in an in-memory
 * map keyed by UUID and persisted to players.yml in the plugin data folder. The constructor loads
 * the file once. setAccepted and removeAccepted change the map and rewrite the whole file
 * immediately, while needsReAgree compares the stored time against a day interval.
 */
package com.telvirix.rules.manager;

import com.telvirix.rules.ServerRulesPlugin;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;

public class PlayerAgreementManager {

    private static final LegacyComponentSerializer SER = LegacyComponentSerializer.legacySection();
    /**
     * The same pattern is used for saving and parsing, so stored times round-trip at whole-second
     * precision.
     */
    private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private final ServerRulesPlugin plugin;
    private final File dataFile;
    private final YamlConfiguration data;
    private final Map<UUID, PlayerRecord> records;

    private static class PlayerRecord {
        final String name;
        final LocalDateTime acceptedAt;

        PlayerRecord(String name, LocalDateTime acceptedAt) {
            this.name = name;
            this.acceptedAt = acceptedAt;
        }
    }

    public PlayerAgreementManager(ServerRulesPlugin plugin) {
        this.plugin = plugin;
        this.records = new HashMap<>();
        this.dataFile = new File(plugin.getDataFolder(), "players.yml");
        this.data = new YamlConfiguration();
        loadData();
    }

    private void loadData() {
        // A missing file leaves the map empty and logs nothing.
        if (!dataFile.exists()) return;
        try {
            data.load(dataFile);
            ConfigurationSection section = data.getConfigurationSection("players");
            if (section != null) {
                for (String uuidStr : section.getKeys(false)) {
                    try {
                        // An invalid UUID key or an unparsable time throws here, and the catch
                        // below skips just that entry.
                        UUID uuid = UUID.fromString(uuidStr);
                        String name = section.getString(uuidStr + ".name", "Unknown");
                        String timeStr = section.getString(uuidStr + ".accepted-at", "");
                        // An empty or absent accepted-at is read as the load time, so that record
                        // counts as freshly signed.
                        LocalDateTime time = timeStr.isEmpty() ? LocalDateTime.now() : LocalDateTime.parse(timeStr, FMT);
                        records.put(uuid, new PlayerRecord(name, time));
                    } catch (Exception e) {
                        // skip malformed entries
                    }
                }
            }
            plugin.getComponentLogger().info(SER.deserialize("§a已加载 " + records.size() + " 名已同意协议的玩家记录"));
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "无法加载玩家数据文件", e);
        }
    }

    public void saveData() {
        try {
            // Clearing the section first makes the file mirror the map, so removed players do not
            // survive in the file; other top-level keys loaded earlier are saved back unchanged.
            data.set("players", null);
            for (var entry : records.entrySet()) {
                String path = "players." + entry.getKey().toString();
                data.set(path + ".name", entry.getValue().name);
                data.set(path + ".accepted-at", entry.getValue().acceptedAt.format(FMT));
            }
            data.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "无法保存玩家数据文件", e);
        }
    }

    /**
     * 玩家是否已同意协议。
     */
    public boolean hasAccepted(UUID uuid) {
        return records.containsKey(uuid);
    }

    /**
     * 根据 intervalDays 判断玩家是否需要重新同意。
     *
     * @return true = 需要重新同意（未签署或已过期）
     */
    public boolean needsReAgree(UUID uuid, int intervalDays) {
        PlayerRecord record = records.get(uuid);
        if (record == null) return true; // 从未签署
        // This check comes after the null check, so players who never signed still need to agree
        // even when expiry is disabled.
        if (intervalDays < 0) return false; // 永不过期

        // 特殊值：0 表示每次进入都需要重新同意
        if (intervalDays == 0) return true;

        LocalDateTime now = LocalDateTime.now();
        // toDays truncates, so a record signed 2 days 23 hours ago with an interval of 3 gives 2
        // and does not yet need re-agreement.
        long elapsedDays = Duration.between(record.acceptedAt, now).toDays();
        return elapsedDays >= intervalDays; // 签署后满 N 天即视为需要重新同意
    }

    /**
     * 记录玩家已同意协议。
     */
    public void setAccepted(UUID uuid, String playerName) {
        // Accepting again overwrites the old record, which resets the expiry clock.
        records.put(uuid, new PlayerRecord(playerName, LocalDateTime.now()));
        saveData();
    }

    /**
     * 移除指定玩家的同意协议记录。
     */
    public void removeAccepted(UUID uuid) {
        records.remove(uuid);
        saveData();
    }

    /**
     * 获取已同意协议的玩家数量。
     */
    public int getAcceptedCount() {
        return records.size();
    }
}
