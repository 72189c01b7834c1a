/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** A YAML file, read and written with SnakeYAML. */
public class YamlConfiguration extends ConfigurationSection {

    public YamlConfiguration() {
        super(new LinkedHashMap<>());
    }

    public void load(File file) throws IOException {
        try {
            Object root = new Yaml().load(Files.readString(file.toPath(), StandardCharsets.UTF_8));
            map.clear();
            if (root != null) map.putAll((Map<String, Object>) withStringKeys(root));
        } catch (YAMLException | ClassCastException e) {
            throw new IOException(file + " is no YAML map", e);
        }
    }

    /** YAML keys such as 1 or true become the strings that paths name. */
    private static Object withStringKeys(Object value) {
        if (!(value instanceof Map<?, ?> m)) return value;
        Map<String, Object> out = new LinkedHashMap<>();
        m.forEach((k, v) -> out.put(String.valueOf(k), withStringKeys(v)));
        return out;
    }

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(map), StandardCharsets.UTF_8);
    }
}
