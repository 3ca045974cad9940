/* Stand-in for the Bukkit API (no reachable registry serves it): only what LevelBridge calls. */
package org.bukkit.plugin;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.plugin.java.JavaPlugin;

/** Enables and disables plug-ins; a plug-in counts as enabled from just before its onEnable. */
public class PluginManager {
    private final Set<JavaPlugin> enabled = ConcurrentHashMap.newKeySet();

    public void enablePlugin(JavaPlugin plugin) {
        // Unlike Bukkit, an already enabled plug-in gets onEnable again.
        enabled.add(plugin);
        plugin.onEnable();
    }

    /** Calls onDisable once, only for an enabled plug-in. */
    public void disablePlugin(JavaPlugin plugin) {
        if (enabled.remove(plugin)) plugin.onDisable();
    }

    public boolean isPluginEnabled(JavaPlugin plugin) {
        return enabled.contains(plugin);
    }
}
