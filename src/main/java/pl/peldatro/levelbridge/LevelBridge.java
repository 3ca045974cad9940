/*
 * Connects a Bukkit server to a CMS over HTTP. onEnable takes an exclusive file lock and opens the
 * delivery journal, then configure validates the settings and starts a repeating timer that calls
 * publish. publish sends a heartbeat and a v2 sync on one background worker thread. The sync
 * response acknowledges stored receipts and carries tasks, which execute passes to DeliveryEngine
 * through a Dispatcher that switches to the main thread for player lookups and console commands.
 * onDisable sends a final offline heartbeat, then stops the worker and releases the lock.
 */
package pl.peldatro.levelbridge;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class LevelBridge extends JavaPlugin {
    private static final Gson JSON = new Gson();
    /**
     * Redirects are never followed, so the bearer key only goes to the configured host.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();
    /**
     * Set by publish and cleared in the worker job's finally block, so at most one sync job is
     * queued or running at a time.
     */
    private final AtomicBoolean sending = new AtomicBoolean();
    /**
     * Delivery outcomes keyed by task id that wait for CMS acknowledgement. The worker writes them
     * and the main thread reads them, hence the concurrent map.
     */
    private final Map<String, JsonObject> receipts = new ConcurrentHashMap<>();
    /**
     * Last link attempt per player in epoch milliseconds. It and linking are used only from
     * onCommand and the main-thread callback.
     */
    private final Map<UUID, Long> linkCooldown = new HashMap<>();
    private final Set<UUID> linking = new HashSet<>();
    /**
     * A new random id for each plugin object, sent in every v2 body through base().
     */
    private final String instance = UUID.randomUUID().toString();
    private ExecutorService worker;
    private BukkitTask timer;
    private DeliveryJournal journal;
    private FileChannel lockChannel;
    private FileLock lock;
    private URI endpoint, api, originalEndpoint;
    private int serverId;
    private String key;
    private boolean tasksEnabled, linksEnabled;
    private Map<String, List<String>> templates = Map.of();
    private volatile String result = "Oczekiwanie na konfigurację.";
    private volatile Instant success;
    /**
     * nextAttempt is an epoch-millisecond backoff deadline, and zero lets the next timer tick
     * publish.
     */
    private volatile long latency, nextAttempt;
    /**
     * Count of consecutive sync failures, capped at 4 and reset to 0 on success.
     */
    private int failures;
    private long started;
    private volatile boolean closing;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        started = System.currentTimeMillis();
        try {
            lockChannel = FileChannel.open(getDataFolder().toPath().resolve("delivery.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            // tryLock returns null when another process holds the lock, so a second server sharing
            // this data folder disables itself instead of sharing the journal.
            lock = lockChannel.tryLock();
            if (lock == null) throw new IllegalStateException("Journal locked");
            journal = new DeliveryJournal(getDataFolder().toPath().resolve("deliveries.log"));
        } catch (Exception e) {
            getLogger().severe("Dziennik niedostępny. Zatrzymuję plugin: " + e.getClass().getSimpleName());
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        // One daemon thread runs every HTTP call and every task delivery in order, link requests
        // included.
        worker = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "LevelBridge-HTTP");
            t.setDaemon(true);
            return t;
        });
        configure();
    }

    private void configure() {
        // Cancelling the timer and clearing the URIs first means a failed configuration leaves no
        // sync running and blocks linking.
        if (timer != null) timer.cancel();
        endpoint = api = null;
        try {
            URI uri = URI.create(getConfig().getString("endpoint", "").trim());
            // Plain http is allowed only when allow-insecure-localhost is set and the host is a
            // loopback literal; every other endpoint must be https.
            boolean localDevelopment = getConfig().getBoolean("allow-insecure-localhost", false)
                    && "http".equals(uri.getScheme())
                    && Set.of("localhost", "127.0.0.1", "[::1]").contains(String.valueOf(uri.getHost()));
            if (uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null
                    || uri.getFragment() != null || (!"https".equals(uri.getScheme()) && !localDevelopment))
                throw new IllegalArgumentException("Wymagany HTTPS bez query, loginu i fragmentu.");
            int id = getConfig().getInt("server-id", 0);
            String token = getConfig().getString("api-key", "").trim();
            if (id < 1 || !token.matches("[a-f0-9]{64}")) throw new IllegalArgumentException("Wklej ID i klucz z CMS-a.");
            // Identity of the connection is fixed after the first successful configuration.
            if (key != null && (!key.equals(token) || serverId != id || !uri.equals(originalEndpoint)))
                throw new IllegalArgumentException("Zmiana adresu, ID lub klucza wymaga restartu.");
            serverId = id; key = token; originalEndpoint = uri;
            tasksEnabled = getConfig().getBoolean("tasks.enabled", false);
            linksEnabled = getConfig().getBoolean("account-linking.enabled", false);
            if (linksEnabled && !getServer().getOnlineMode() && !getConfig().getBoolean("account-linking.allow-offline-mode", false)) {
                linksEnabled = false;
                getLogger().warning("Łączenie kont wyłączone: offline-mode. Sprawdź instrukcję proxy.");
            }
            Map<String, List<String>> allowed = new LinkedHashMap<>();
            ConfigurationSection section = getConfig().getConfigurationSection("tasks.templates");
            if (section != null) for (String name : section.getKeys(false)) {
                List<String> commands = getConfig().getStringList("tasks.templates." + name);
                // Template names are 1–40 lowercase letters, digits, underscores or hyphens, and
                // each template holds 1–10 commands.
                if (!name.matches("[a-z0-9_-]{1,40}") || commands.isEmpty() || commands.size() > 10) throw new IllegalArgumentException("Nieprawidłowy szablon.");
                // Commands are console lines with no leading slash, and the line-break checks keep
                // each entry to one command.
                for (String command : commands) if (command.isBlank() || command.length() > 512 || command.contains("\n") || command.contains("\r") || command.startsWith("/")) throw new IllegalArgumentException("Nieprawidłowe polecenie.");
                allowed.put(name, List.copyOf(commands));
            }
            // The count is checked after the loop, so 31 valid templates still reject the whole
            // configuration.
            if (allowed.size() > 30) throw new IllegalArgumentException("Maksymalnie 30 szablonów.");
            templates = Map.copyOf(allowed);
            // Endpoints with their own query were rejected above, so appending
            // "?bridge_protocol=2" always forms a single query.
            endpoint = uri; api = URI.create(uri.toASCIIString() + "?bridge_protocol=2");
            // The interval is clamped to 10–30 s and converted at 20 ticks per second: 5 becomes
            // 10 (200 ticks), 15 gives 300 ticks, 60 becomes 30 (600 ticks).
            int seconds = Math.max(10, Math.min(30, getConfig().getInt("interval-seconds", 15)));
            // The timer fires every period, but publish is skipped until the backoff deadline has
            // passed.
            timer = getServer().getScheduler().runTaskTimer(this, () -> { if (System.currentTimeMillis() >= nextAttempt) publish(true); }, 1L, seconds * 20L);
            result = "Konfiguracja poprawna; czekam na CMS.";
        } catch (Exception ex) {
            endpoint = api = null;
            result = "Błąd konfiguracji: " + ex.getMessage();
            getLogger().warning(result);
        }
    }

    /**
     * Common fields of every v2 body. The heartbeat in publish uses protocol 1 and does not use
     * this method.
     */
    private JsonObject base() {
        JsonObject object = new JsonObject();
        object.addProperty("protocol", 2); object.addProperty("server_id", serverId); object.addProperty("instance", instance);
        return object;
    }

    private Future<?> publish(boolean online) {
        // Returns null when unconfigured, closing, or already syncing. Callers read null as
        // "nothing started".
        if (endpoint == null || closing || !sending.compareAndSet(false, true)) return null;
        // Configuration is copied on the main thread so a reload during the request cannot mix old
        // and new values.
        URI currentEndpoint = endpoint;
        URI currentApi = api;
        String currentKey = key;
        Map<String, List<String>> currentTemplates = templates;
        JsonObject heartbeat = new JsonObject();
        heartbeat.addProperty("protocol", 1); heartbeat.addProperty("server_id", serverId); heartbeat.addProperty("online", online);
        // With online false, as in onDisable, players is 0 and tasks and links are advertised as
        // disabled.
        heartbeat.addProperty("players", online ? getServer().getOnlinePlayers().size() : 0);
        heartbeat.addProperty("max_players", getServer().getMaxPlayers());
        heartbeat.addProperty("version", getServer().getBukkitVersion());
        // The MOTD is cut at 500 code points rather than chars, so no surrogate pair is split.
        heartbeat.addProperty("motd", getServer().getMotd().codePoints().limit(500).collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString());
        heartbeat.addProperty("plugin_version", "1.1.1");
        JsonObject v2 = base(); v2.addProperty("action", "sync"); v2.addProperty("tasks_enabled", tasksEnabled && online);
        v2.addProperty("links_enabled", linksEnabled && online); v2.add("templates", JSON.toJsonTree(tasksEnabled ? currentTemplates.keySet() : Set.of()));
        v2.addProperty("uptime", (System.currentTimeMillis() - started) / 1000);
        // Used heap in MiB: a 512 MiB total with 200 MiB free gives 312.
        v2.addProperty("memory_used_mb", (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1048576);
        // At most 50 receipts are sent per sync, and the rest wait for later syncs. submitted
        // keeps the exact objects that were sent.
        Map<String, JsonObject> submitted = new LinkedHashMap<>(); receipts.entrySet().stream().limit(50).forEach(entry -> submitted.put(entry.getKey(), entry.getValue())); v2.add("receipts", JSON.toJsonTree(submitted.values()));
        try { return worker.submit(() -> {
            // The heartbeat goes to the plain endpoint first, and if it throws, the v2 sync is not
            // sent.
            try { request(currentEndpoint, currentKey, heartbeat); JsonObject response = request(currentApi, currentKey, v2);
                // Only drop receipts the CMS confirmed and that were not replaced in the meantime.
                if (response.has("accepted")) for (JsonElement accepted : response.getAsJsonArray("accepted")) { String acceptedId = accepted.getAsString(); if (submitted.containsKey(acceptedId)) receipts.remove(acceptedId, submitted.get(acceptedId)); }
                // Tasks run in order on this worker. An exception from one task skips the
                // remaining tasks and is handled as a sync failure.
                if (online && tasksEnabled && response.has("tasks")) for (JsonElement task : response.getAsJsonArray("tasks")) execute(task.getAsJsonObject(), currentTemplates);
                success = Instant.now(); failures = 0; nextAttempt = 0; result = "Połączono. API v2 i kolejka działają.";
            } catch (InterruptedException interrupted) { Thread.currentThread().interrupt(); }
            catch (Exception ex) { failures = Math.min(4, failures + 1); nextAttempt = System.currentTimeMillis() + Math.min(120L, 10L * (1L << failures)) * 1000L;
                // IllegalStateException messages come from request and are shown unchanged; any
                // other exception is reduced to its class name.
                String message = ex instanceof IllegalStateException ? ex.getMessage() : "Błąd połączenia: " + ex.getClass().getSimpleName();
                // A warning is logged only when the message changes, so a repeating error is
                // logged once.
                if (!message.equals(result)) getLogger().warning(message); result = message;
            } finally { sending.set(false); }
        }); } catch (RejectedExecutionException closed) { sending.set(false); return null; }
    }

    /**
     * POSTs the JSON body with the bearer key, reads the reply through BoundedBody, and accepts
     * only status 200 with a JSON object whose ok is true; anything else throws. latency holds the
     * round trip of the last accepted call in milliseconds.
     */
    private JsonObject request(URI target, String bearer, JsonObject body) throws Exception {
        long start = System.nanoTime();
        HttpRequest request = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(8)).header("Content-Type", "application/json").header("Authorization", "Bearer " + bearer).header("User-Agent", "LevelBridge/1.1.1").POST(HttpRequest.BodyPublishers.ofString(JSON.toJson(body))).build();
        HttpResponse<byte[]> response = http.send(request, info -> new BoundedBody());
        if (response.statusCode() != 200) throw new IllegalStateException("CMS HTTP " + response.statusCode() + " — sprawdź klucz, migrację i endpoint API v2.");
        JsonObject payload = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!payload.has("ok") || !payload.get("ok").getAsBoolean()) throw new IllegalStateException("Niepoprawna odpowiedź CMS.");
        latency = (System.nanoTime() - start) / 1_000_000; return payload;
    }


    /**
     * A later outcome for the same id replaces the earlier one, so only the newest is sent.
     */
    private void receipt(String id, String status, String detail) {
        JsonObject item = new JsonObject(); item.addProperty("id", id); item.addProperty("status", status); item.addProperty("detail", detail);
        receipts.put(id, item);
    }

    /**
     * Runs on the worker thread. A missing id, template, player, uuid or expires_at field throws
     * and ends the current sync as a failure.
     */
    private void execute(JsonObject task, Map<String, List<String>> allowed) throws Exception {
        String id = task.get("id").getAsString();
        DeliveryEngine engine = new DeliveryEngine(journal);
        DeliveryEngine.Dispatcher dispatcher = new DeliveryEngine.Dispatcher() {
            @Override public String readiness(String player, String uuid) throws Exception {
                // World access runs on the main thread through callSyncMethod, with a wait of at
                // most 5 s. A timeout throws out of deliver before anything is journaled.
                return getServer().getScheduler().callSyncMethod(LevelBridge.this, () -> {
                    // An empty uuid means lookup by exact name; otherwise the player is found by
                    // UUID.
                    Player target = uuid.isEmpty() ? getServer().getPlayerExact(player) : getServer().getPlayer(UUID.fromString(uuid));
                    if (target == null) return "wait";
                    return target.getName().matches("[A-Za-z0-9_]{3,16}") ? "ready" : "identity";
                }).get(5, TimeUnit.SECONDS);
            }
            @Override public boolean dispatch(String player, String uuid, List<String> commands) throws Exception {
                return getServer().getScheduler().callSyncMethod(LevelBridge.this, () -> {
                    // Checked again on the main thread because shutdown or a reload may have
                    // happened since the task arrived. Returning false makes the delivery
                    // "review".
                    if (closing || !tasksEnabled) return false;
                    Player target = uuid.isEmpty() ? getServer().getPlayerExact(player) : getServer().getPlayer(UUID.fromString(uuid));
                    if (target == null || !target.getName().matches("[A-Za-z0-9_]{3,16}")) return false;
                    // Placeholders are filled from the online player: "give {player} diamond 1"
                    // for Steve runs "give Steve diamond 1". The first command reporting failure
                    // stops the loop, and earlier commands stay executed.
                    for (String template : commands) if (!getServer().dispatchCommand(getServer().getConsoleSender(), template.replace("{player}", target.getName()).replace("{uuid}", target.getUniqueId().toString()))) return false;
                    return true;
                }).get(10, TimeUnit.SECONDS);
            }
        };
        DeliveryEngine.Result outcome = engine.deliver(id, task.get("template").getAsString(), task.get("player").getAsString(), task.get("uuid").getAsString(), task.get("expires_at").getAsLong(), allowed, dispatcher);
        receipt(id, outcome.status(), outcome.detail());
    }

    @Override public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String action = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
        if (action.equals("link")) {
            if (!(sender instanceof Player player)) { sender.sendMessage("Tylko gracz może połączyć konto."); return true; }
            if (!sender.hasPermission("levelbridge.link") || !linksEnabled || api == null) { sender.sendMessage("Łączenie kont jest wyłączone."); return true; }
            if (args.length != 2 || !args[1].matches("[A-Za-z0-9]{12}")) { sender.sendMessage("/levelbridge link KOD_Z_WITRYNY"); return true; }
            UUID uuid = player.getUniqueId(); long now = System.currentTimeMillis();
            // Each player may have one link request in flight and must wait 10 s between attempts.
            if (linking.contains(uuid) || now - linkCooldown.getOrDefault(uuid, 0L) < 10_000) { sender.sendMessage("Zaczekaj 10 sekund."); return true; }
            // Cooldown entries older than 60 s are pruned on each attempt, which stops the map
            // from growing per player.
            linkCooldown.entrySet().removeIf(e -> now - e.getValue() > 60_000); linkCooldown.put(uuid, now); linking.add(uuid);
            // The code is upper-cased before sending, so players may type it in any case.
            JsonObject request = base(); request.addProperty("action", "link"); request.addProperty("code", args[1].toUpperCase(Locale.ROOT));
            request.addProperty("uuid", uuid.toString()); request.addProperty("player", player.getName());
            URI currentApi = api; String currentKey = key;
            // The link request shares the sync worker, and its result is returned to the player on
            // the main thread.
            worker.submit(() -> {
                String message;
                try { request(currentApi, currentKey, request); message = "Konto Minecraft połączono z witryną."; }
                catch (Exception ex) { message = "Nie udało się połączyć konta. Sprawdź kod, ważność i połączenie z CMS."; }
                String finalMessage = message;
                // While closing, no callback is scheduled and the player gets no reply.
                if (!closing) getServer().getScheduler().runTask(this, () -> { linking.remove(uuid); Player current = getServer().getPlayer(uuid); if (current != null) current.sendMessage(finalMessage); });
            });
            return true;
        }
        if (!sender.hasPermission("levelbridge.admin")) { sender.sendMessage("Brak uprawnień."); return true; }
        switch (action) {
            case "reload" -> {
                // Reload is refused while a sync or link request is in flight.
                if (sending.get() || !linking.isEmpty()) { sender.sendMessage("Poczekaj na synchronizację."); return true; }
                reloadConfig(); configure(); sender.sendMessage(result);
            }
            // publish returns null both when busy and when unconfigured, hence the combined
            // message.
            case "sync" -> sender.sendMessage(publish(true) == null ? "Synchronizacja trwa lub konfiguracja jest błędna." : "Rozpoczęto synchronizację.");
            case "status", "doctor" -> {
                sender.sendMessage("LevelBridge 1.1.1: " + result);
                sender.sendMessage("Ostatni sukces: " + success + " | HTTP: " + latency + " ms | potwierdzenia: " + receipts.size());
                sender.sendMessage("Zadania: " + tasksEnabled + " | akcje: " + templates.keySet() + " | łączenie kont: " + linksEnabled);
                // Seconds until the backoff deadline, shown as 0 once it has passed.
                sender.sendMessage("Następna automatyczna próba za: " + Math.max(0, (nextAttempt - System.currentTimeMillis()) / 1000) + " s");
            }
            default -> sender.sendMessage("/levelbridge status | doctor | reload | sync | link KOD");
        }
        return true;
    }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) return List.of();
        // Players without the admin permission are only offered link.
        List<String> values = sender.hasPermission("levelbridge.admin") ? List.of("status", "doctor", "reload", "sync", "link") : List.of("link");
        return values.stream().filter(value -> value.startsWith(args[0].toLowerCase(Locale.ROOT))).toList();
    }

    @Override public void onDisable() {
        // A final offline heartbeat is sent first and waited for at most 3 seconds.
        Future<?> offline = publish(false);
        try { if (offline != null) offline.get(3, TimeUnit.SECONDS); } catch (Exception ignored) {}
        // closing is set only after the offline heartbeat, because publish refuses to start once
        // closing is true.
        closing = true;
        if (timer != null) timer.cancel();
        // shutdownNow interrupts any running job, and the wait for it to end is capped at 2
        // seconds.
        if (worker != null) { worker.shutdownNow(); try { worker.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } }
        // Releasing the lock lets another process take the journal.
        try { if (lock != null) lock.release(); if (lockChannel != null) lockChannel.close(); } catch (Exception ignored) {}
    }
}
