/*
 * Stand-in for a Bukkit game server (no reachable registry serves one): the members LevelBridge
 * calls, and a small host that loads the plug-in named in plugin.yml on the classpath, ticks a main
 * thread 20 times a second and runs console lines typed on standard input.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final ScheduledExecutorService mainThread = Executors.newSingleThreadScheduledExecutor(task -> new Thread(task, "Server thread"));
    private final Map<String, Player> players = new LinkedHashMap<>();
    private final Properties properties = new Properties();
    private final PrintStream out;
    private final CommandSender console;
    private final String name;
    private final Set<String> commands;
    private final JavaPlugin plugin;

    /**
     * Reads server.properties from the folder, if present, and plugin.yml from the classpath, and
     * creates the plug-in with its data folder plugins/NAME; the named players are online.
     */
    public Server(Path folder, PrintStream out, List<String> playerNames) throws Exception {
        this.out = out;
        Path file = folder.resolve("server.properties");
        if (Files.exists(file)) try (Reader reader = Files.newBufferedReader(file)) { properties.load(reader); }
        console = new CommandSender() {
            @Override public void sendMessage(String message) { out.println(message); }
            @Override public boolean hasPermission(String permission) { return true; }
        };
        Map<String, Object> description;
        try (InputStream in = Server.class.getClassLoader().getResourceAsStream("plugin.yml")) { description = new Yaml().load(in); }
        name = (String) description.get("name");
        commands = ((Map<?, ?>) description.get("commands")).keySet().stream().map(String::valueOf).collect(Collectors.toSet());
        // A player has the permissions whose plugin.yml default is true; no player is an operator.
        Set<String> granted = new HashSet<>();
        ((Map<?, ?>) description.getOrDefault("permissions", Map.of())).forEach((permission, value) -> {
            // Only a default of true is honoured here. Bukkit also grants "not op" permissions to
            // players who are not operators.
            if (value instanceof Map<?, ?> entry && "true".equals(String.valueOf(entry.get("default")))) granted.add(String.valueOf(permission));
        });
        for (String playerName : playerNames) {
            // This is always the offline-mode UUID of the name, even when online-mode is true.
            // Bukkit in online mode uses the account's UUID.
            Player player = new Player(playerName, UUID.nameUUIDFromBytes(("OfflinePlayer:" + playerName).getBytes(StandardCharsets.UTF_8)), granted, out);
            players.put(playerName.toLowerCase(Locale.ROOT), player);
            out.println(playerName + " is online, UUID " + player.getUniqueId());
        }
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, folder.resolve("plugins").resolve(name).toFile(), name);
    }

    /** Starts the main thread and enables the plug-in on it. */
    public void start() throws Exception {
        mainThread.scheduleAtFixedRate(scheduler::tick, 50, 50, TimeUnit.MILLISECONDS);
        onMainThread(() -> pluginManager.enablePlugin(plugin));
        out.println(name + (pluginManager.isPluginEnabled(plugin) ? " enabled" : " disabled"));
    }

    /** Disables the plug-in on the main thread, then stops the main thread. */
    public void stop() throws Exception {
        onMainThread(() -> pluginManager.disablePlugin(plugin));
        mainThread.shutdown();
    }

    /**
     * Runs a console line on the main thread: "CMD ARGS" as the console, "@NAME CMD ARGS" as that
     * online player; a line ending in a Tab prints the plug-in's completions instead.
     */
    public void run(String line) throws Exception {
        onMainThread(() -> {
            CommandSender sender = console;
            String text = line;
            if (line.startsWith("@")) {
                String[] parts = line.substring(1).split(" ", 2);
                sender = getPlayerExact(parts[0]);
                if (sender == null || parts.length < 2) { out.println("No such player online: " + parts[0]); return; }
                text = parts[1];
            }
            if (!text.endsWith("\t")) { dispatchCommand(sender, text); return; }
            String[] words = text.substring(0, text.length() - 1).split(" ", -1);
            if (commands.contains(words[0].toLowerCase(Locale.ROOT)))
                out.println(plugin.onTabComplete(sender, new Command(), words[0], Arrays.copyOfRange(words, 1, words.length)));
        });
    }

    private void onMainThread(Runnable task) throws Exception {
        scheduler.callSyncMethod(plugin, () -> { task.run(); return null; }).get();
    }

    /** A plugin.yml command goes to the plug-in, "say TEXT" prints the text, anything else is unknown. */
    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        if (commands.contains(label)) {
            if (pluginManager.isPluginEnabled(plugin)) return plugin.onCommand(sender, new Command(), label, args);
            sender.sendMessage("Plugin " + name + " is disabled.");
        } else if (label.equals("say")) {
            out.println("[Server] " + String.join(" ", args));
            return true;
        } else sender.sendMessage("Unknown command: " + label);
        return false;
    }

    public CommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public boolean getOnlineMode() {
        return Boolean.parseBoolean(properties.getProperty("online-mode", "true"));
    }

    public int getMaxPlayers() {
        return Integer.parseInt(properties.getProperty("max-players", "20"));
    }

    public String getMotd() {
        return properties.getProperty("motd", "A Minecraft Server");
    }

    public String getBukkitVersion() {
        // A fixed string, whereas Bukkit returns the server's API version.
        return "stand-in";
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    public Player getPlayerExact(String playerName) {
        return players.get(playerName.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID uuid) {
        return players.values().stream().filter(player -> player.getUniqueId().equals(uuid)).findFirst().orElse(null);
    }

    /** Starts the server in the working folder with the players named as arguments; "stop" ends it. */
    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server server = new Server(Path.of(""), System.out, List.of(args));
        server.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.equals("stop"); ) {
            try { if (!line.isBlank()) server.run(line); } catch (Exception e) { e.printStackTrace(); }
        }
        server.stop();
        System.exit(0);
    }
}
