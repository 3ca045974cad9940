package pl.peldatro.levelbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Callable;

import com.google.gson.JsonObject;

import cms.CmsStandIn;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in on the stand-in server against the CMS stand-in. */
class CmsTest {
    private static final String STEVE = UUID.nameUUIDFromBytes("OfflinePlayer:Steve".getBytes(StandardCharsets.UTF_8)).toString();
    private final ByteArrayOutputStream cmsPrinted = new ByteArrayOutputStream();
    /**
     * Port 0 binds any free port, and start reads the chosen one back through port().
     */
    private final CmsStandIn cms = new CmsStandIn(0, new PrintStream(cmsPrinted, true, StandardCharsets.UTF_8));
    @TempDir Path folder;

    CmsTest() throws Exception {
    }

    @AfterEach
    void stopCms() {
        cms.stop();
    }

    private Harness start(String key) throws Exception {
        Harness.config(folder, "endpoint: http://127.0.0.1:" + cms.port() + "/api\nallow-insecure-localhost: true\nserver-id: 1\napi-key: " + key
                + "\ntasks: {enabled: true, templates: {give: ['say {player} {uuid}']}}\naccount-linking: {enabled: true}\n");
        return new Harness(folder, "Steve", "Alex");
    }

    /** Syncs until the condition holds. */
    private static void sync(Harness harness, Callable<Boolean> condition) throws Exception {
        // Each round runs a sync and sleeps 100 ms before checking, and await adds its own 100 ms
        // sleep, so one round takes at least 200 ms.
        Harness.await(() -> { harness.run("levelbridge sync"); Thread.sleep(100); return condition.call(); });
    }

    @Test
    void deliveryRunsOnceAndItsReceiptIsDroppedWhenAccepted() throws Exception {
        Harness harness = start(cms.key);
        cms.command("task give Steve");
        // Only one task is pending, so the first key is its id.
        String id = cms.pending.keySet().iterator().next();
        // Kept aside because a non-waiting receipt removes the task from pending, and it is put
        // back later.
        JsonObject task = cms.pending.get(id);
        sync(harness, () -> cms.receipts.containsKey(id));
        assertEquals("done", cms.receipts.get(id).get("status").getAsString());
        assertTrue(harness.output().contains("[Server] Steve " + STEVE));
        // Waits until the status line's receipt count reaches 0, meaning the CMS listed the
        // receipt as accepted.
        sync(harness, () -> harness.run("levelbridge status").contains("potwierdzenia: 0"));
        harness.server.stop();
        // The receipt was lost: the task is handed out again, to a restarted server.
        Harness restarted = new Harness(folder, "Steve");
        // Handing the same id out again stands for a lost receipt. The restarted server must
        // answer from its journal, which the detail text below shows, and must not run the command
        // a second time.
        cms.pending.put(id, task);
        sync(restarted, () -> cms.receipts.get(id).get("detail").getAsString().equals("Wynik z trwałego dziennika."));
        assertEquals("done", cms.receipts.get(id).get("status").getAsString());
        assertFalse(restarted.output().contains("[Server]"));
        restarted.server.stop();
    }

    @Test
    void wrongKeyShowsTheHttpErrorAndBacksOff() throws Exception {
        Harness harness = start("b".repeat(64));
        Harness.await(() -> harness.run("levelbridge status").contains("CMS HTTP 401"));
        // The status shows a retry delay of at least one second after the failure.
        assertTrue(harness.run("levelbridge status").matches("(?s).*próba za: [1-9][0-9]* s.*"));
        harness.server.stop();
    }

    @Test
    void linkingTakesOneValidCodePerPlayerWithACooldown() throws Exception {
        Harness harness = start(cms.key);
        cms.command("code");
        String code = cmsPrinted.toString(StandardCharsets.UTF_8).replaceAll("(?s).*code ([A-Z0-9]{12}).*", "$1");
        harness.run("@Steve levelbridge link " + code);
        Harness.await(() -> harness.output().contains("[Steve] Konto Minecraft połączono z witryną."));
        assertEquals("Steve", cms.links.get(STEVE));
        // A second attempt inside the cooldown gets this reply straight from the same command run.
        assertEquals("[Steve] Zaczekaj 10 sekund.\n", harness.run("@Steve levelbridge link " + code));
        harness.run("@Alex levelbridge link " + code);
        Harness.await(() -> harness.output().contains("[Alex] Nie udało się połączyć konta."));
        assertEquals("Tylko gracz może połączyć konto.\n", harness.run("levelbridge link " + code));
        // "123" does not have the form of a code, so only the usage line comes back.
        assertEquals("[Alex] /levelbridge link KOD_Z_WITRYNY\n", harness.run("@Alex levelbridge link 123"));
        harness.server.stop();
    }

    @Test
    void stopSendsAnOfflineHeartbeat() throws Exception {
        Harness harness = start(cms.key);
        Harness.await(() -> harness.run("levelbridge status").contains("Połączono"));
        harness.server.stop();
        // Read right after stop returns, with no polling, so the offline heartbeat must already
        // have been sent during disable.
        assertFalse(cms.heartbeat.get("online").getAsBoolean());
        assertEquals(0, cms.heartbeat.get("players").getAsInt());
    }
}
