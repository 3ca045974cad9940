/* Stand-in for the Bukkit API (no reachable registry serves it): only what LevelBridge calls. */
package org.bukkit.configuration;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/** A section of a YAML configuration, read by dotted paths such as "tasks.templates". */
public class ConfigurationSection {
    private final Map<?, ?> values;

    public ConfigurationSection(Map<?, ?> values) {
        this.values = values;
    }

    private Object get(String path) {
        Object value = values;
        for (String part : path.split("\\.")) value = value instanceof Map<?, ?> map ? map.get(part) : null;
        return value;
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null ? def : value.toString();
    }

    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean value ? value : def;
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number value ? value.intValue() : def;
    }

    /** The list's plain values as strings; an empty list when the path holds no list. */
    public List<String> getStringList(String path) {
        if (!(get(path) instanceof List<?> list)) return List.of();
        return list.stream().filter(item -> item instanceof String || item instanceof Number || item instanceof Boolean).map(String::valueOf).toList();
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> map ? new ConfigurationSection(map) : null;
    }

    /** The keys of this section in file order; only the top level (deep = false) is used. */
    public Set<String> getKeys(boolean deep) {
        // deep is ignored here; Bukkit with deep = true also lists nested paths.
        return values.keySet().stream().map(String::valueOf).collect(Collectors.toCollection(LinkedHashSet::new));
    }
}
