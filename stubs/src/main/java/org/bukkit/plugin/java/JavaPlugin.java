/* Stand-in for the Bukkit API (no reachable registry serves it): only what LevelBridge calls. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** The base of a plug-in's main class: its data folder, its config.yml and its callbacks. */
public abstract class JavaPlugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private ConfigurationSection config;

    /** Called by the host before onEnable, as a server's plug-in loader does. */
    public final void init(Server server, File dataFolder, String name) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.logger = Logger.getLogger(name);
    }

    public Server getServer() {
        return server;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public Logger getLogger() {
        return logger;
    }

    public ConfigurationSection getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /** Reads config.yml from the data folder; a missing or broken file is logged and read as empty. */
    public void reloadConfig() {
        try (Reader reader = Files.newBufferedReader(configFile())) {
            // Unlike Bukkit, the jar's config.yml is not set as defaults, so absent keys fall back
            // only to each call's def.
            config = new ConfigurationSection(new Yaml().load(reader) instanceof Map<?, ?> map ? map : Map.of());
        } catch (Exception e) {
            getLogger().severe("Cannot load config.yml: " + e.getMessage());
            config = new ConfigurationSection(Map.of());
        }
    }

    /** Copies the config.yml inside the plug-in's jar to the data folder, unless one is there. */
    public void saveDefaultConfig() {
        if (Files.exists(configFile())) return;
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, configFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path configFile() {
        return dataFolder.toPath().resolve("config.yml");
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }
}
