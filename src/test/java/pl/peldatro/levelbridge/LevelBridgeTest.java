/*
 * Checks start-up with the default config, the admin commands, config validation on reload and tab
 * completion through the Harness. Each test gets a fresh temporary server folder. The reload tests
 * rewrite config.yml, run the reload command and match the Polish messages it prints, with one
 * broken setting per case built from a known good config.
 */
package pl.peldatro.levelbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LevelBridgeTest {
    /**
     * 64 lowercase hex characters; an uppercase copy of it is rejected below.
     */
    private static final String KEY = "a".repeat(64);
    @TempDir Path folder;

    @Test
    void startsWithDefaultConfigAndAnswersAdminCommands() throws Exception {
        Harness harness = new Harness(folder, "Steve");
        assertTrue(Files.exists(folder.resolve("plugins/LevelBridge/config.yml")));
        // The generated default config fails the HTTPS check, so sync is refused as well.
        assertTrue(harness.run("levelbridge status").contains("LevelBridge 1.1.1: Błąd konfiguracji: Wymagany HTTPS"));
        assertTrue(harness.run("levelbridge sync").contains("Synchronizacja trwa lub konfiguracja jest błędna."));
        assertTrue(harness.run("levelbridge foo").contains("/levelbridge status | doctor | reload | sync | link KOD"));
        assertEquals("[Steve] Brak uprawnień.\n", harness.run("@Steve levelbridge doctor"));
        harness.server.stop();
    }

    @Test
    void aSecondServerOnTheSameFolderIsDisabled() throws Exception {
        Harness first = new Harness(folder);
        // The second server on the same folder starts while the first one still runs, and its
        // plug-in ends up disabled.
        assertTrue(new Harness(folder).output().contains("LevelBridge disabled"));
        first.server.stop();
    }

    private String reload(Harness harness, String yaml) throws Exception {
        Harness.config(folder, yaml);
        return harness.run("levelbridge reload");
    }

    @Test
    void configureChecksEndpointIdentityTemplatesAndOfflineLinking() throws Exception {
        // online-mode=false makes the server report offline mode, which the linking checks below
        // depend on.
        Files.writeString(folder.resolve("server.properties"), "online-mode=false\n");
        Harness harness = new Harness(folder);
        String good = "endpoint: http://localhost:1/api\nallow-insecure-localhost: true\nserver-id: 1\napi-key: " + KEY + "\n";
        // Plain http without allow-insecure-localhost is refused. The cases after it refuse a
        // non-localhost host and an https endpoint with a query string.
        assertTrue(reload(harness, "endpoint: http://localhost:1/api\nserver-id: 1\napi-key: " + KEY).contains("Wymagany HTTPS"));
        assertTrue(reload(harness, good.replace("localhost", "example.com")).contains("Wymagany HTTPS"));
        assertTrue(reload(harness, good.replace("http:", "https:").replace("/api", "/api?x=1")).contains("Wymagany HTTPS"));
        // Server id 0 and an uppercase key both fail the identity check.
        assertTrue(reload(harness, good.replace("server-id: 1", "server-id: 0")).contains("Wklej ID i klucz"));
        assertTrue(reload(harness, good.replace(KEY, KEY.toUpperCase())).contains("Wklej ID i klucz"));
        // The cases here refuse a command with a leading slash, a template name with a capital
        // letter, and 11 commands in one template.
        assertTrue(reload(harness, good + "tasks: {templates: {give: ['/say hi']}}").contains("Nieprawidłowe polecenie."));
        assertTrue(reload(harness, good + "tasks: {templates: {Give: ['say hi']}}").contains("Nieprawidłowy szablon."));
        assertTrue(reload(harness, good + "tasks: {templates: {give: [" + "'say hi',".repeat(11) + "]}}").contains("Nieprawidłowy szablon."));
        StringBuilder many = new StringBuilder(good + "tasks: {templates: {");
        // i runs from 0 to 30, which gives 31 templates, one over the limit.
        for (int i = 0; i <= 30; i++) many.append("t").append(i).append(": ['say hi'], ");
        assertTrue(reload(harness, many + "}}").contains("Maksymalnie 30 szablonów."));
        String linking = good + "account-linking: {enabled: true}\n";
        assertTrue(reload(harness, linking).contains("Konfiguracja poprawna"));
        // The first sync fails at once; a reload is refused while it runs.
        Harness.await(() -> harness.run("levelbridge status").contains("Błąd połączenia"));
        // Linking is enabled in the config but reported off, because the server runs in offline
        // mode without allow-offline-mode.
        assertTrue(harness.run("levelbridge status").contains("łączenie kont: false"));
        reload(harness, linking.replace("{enabled: true}", "{enabled: true, allow-offline-mode: true}"));
        assertTrue(harness.run("levelbridge status").contains("łączenie kont: true"));
        // Changing the server id, the key or the endpoint port is reported as needing a restart.
        assertTrue(reload(harness, good.replace("server-id: 1", "server-id: 2")).contains("wymaga restartu"));
        assertTrue(reload(harness, good.replace(KEY, "b".repeat(64))).contains("wymaga restartu"));
        assertTrue(reload(harness, good.replace(":1/", ":2/")).contains("wymaga restartu"));
        harness.server.stop();
    }

    @Test
    void tabCompletesAdminCommandsOnlyForAdmins() throws Exception {
        Harness harness = new Harness(folder, "Steve");
        // The console, as an admin, gets the subcommands starting with "s"; Steve is offered only
        // link.
        assertEquals("[status, sync]\n", harness.run("levelbridge s\t"));
        assertEquals("[link]\n", harness.run("@Steve levelbridge \t"));
        harness.server.stop();
    }
}
