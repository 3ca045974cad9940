/*
 * Unit-tests DeliveryEngine's decisions, DeliveryJournal's file format and BoundedBody's cap
 * without a server. The engine tests use an in-memory dispatcher that records every player it is
 * asked to dispatch for, so an empty list proves that no command ran. The journal test reads the
 * log file directly and reopens it to check what is read back.
 */
package pl.peldatro.levelbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Flow;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
    /**
     * 32 zeros form a valid task id. Replacing the first character with x or Z makes it invalid,
     * while 1 keeps it valid.
     */
    private static final String ID = "0".repeat(32);
    /**
     * A minute after the class loads, so these tasks count as current; an expiry of 1 is long
     * past.
     */
    private static final long LATER = Instant.now().getEpochSecond() + 60;
    private static final Map<String, List<String>> TEMPLATES = Map.of("give", List.of("say {player}"));
    @TempDir Path folder;
    private final List<String> dispatched = new ArrayList<>();

    /** A dispatcher with the given readiness whose dispatch returns accepted, or throws when it is null. */
    private DeliveryEngine.Dispatcher dispatcher(String readiness, Boolean accepted) {
        return new DeliveryEngine.Dispatcher() {
            @Override public String readiness(String player, String uuid) { return readiness; }
            @Override public boolean dispatch(String player, String uuid, List<String> commands) {
                dispatched.add(player);
                // A null accepted value makes the dispatch fail with an exception.
                if (accepted == null) throw new IllegalStateException();
                return accepted;
            }
        };
    }

    private String deliver(DeliveryJournal journal, String template, long expiresAt, DeliveryEngine.Dispatcher dispatcher) throws Exception {
        return new DeliveryEngine(journal).deliver(ID, template, "Steve", "", expiresAt, TEMPLATES, dispatcher).status();
    }

    @Test
    void engineRunsATaskOnlyWhenItIsNewAllowedCurrentAndThePlayerIsReady() throws Exception {
        DeliveryJournal journal = new DeliveryJournal(folder.resolve("log"));
        // "other" is not a key in TEMPLATES, so the task is rejected.
        assertEquals("rejected", deliver(journal, "other", LATER, dispatcher("ready", true)));
        assertEquals("expired", deliver(journal, "give", 1, dispatcher("ready", true)));
        // Readiness "wait" defers the task, and "identity" rejects it.
        assertEquals("waiting", deliver(journal, "give", LATER, dispatcher("wait", true)));
        assertEquals("rejected", deliver(journal, "give", LATER, dispatcher("identity", true)));
        assertTrue(dispatched.isEmpty());
        // None of the outcomes above writes to the journal.
        assertNull(journal.state(ID));
        // A dispatch that returns false is journaled as review rather than done.
        assertEquals("review", deliver(journal, "give", LATER, dispatcher("ready", false)));
        assertEquals("review", journal.state(ID));
        // A fresh journal, so the exception case does not see the earlier review entry.
        journal = new DeliveryJournal(folder.resolve("thrown"));
        assertEquals("review", deliver(journal, "give", LATER, dispatcher("ready", null)));
        assertEquals("review", journal.state(ID));
        // A task journaled as started but not finished goes to review and is not dispatched again.
        journal.record(ID, "started");
        dispatched.clear();
        assertEquals("review", deliver(journal, "give", LATER, dispatcher("ready", true)));
        assertTrue(dispatched.isEmpty());
        DeliveryEngine engine = new DeliveryEngine(journal);
        // A bad id, a name as short as "St" and a malformed UUID each throw before anything is
        // journaled.
        for (String[] bad : new String[][] {{"x" + ID.substring(1), "Steve", ""}, {"1" + ID.substring(1), "St", ""}, {"1" + ID.substring(1), "Steve", "not-a-uuid"}})
            assertThrows(IllegalArgumentException.class, () -> engine.deliver(bad[0], "give", bad[1], bad[2], LATER, TEMPLATES, dispatcher("ready", true)));
        assertNull(journal.state("1" + ID.substring(1)));
    }

    @Test
    void journalKeepsTheLastStateAndRefusesWhatItCannotReadBack() throws Exception {
        Path log = folder.resolve("deliveries.log");
        DeliveryJournal journal = new DeliveryJournal(log);
        journal.record(ID, "started");
        journal.record(ID, "done");
        // After done, a further state is refused, and so is an invalid id; the file keeps only the
        // two good lines.
        assertThrows(IOException.class, () -> journal.record(ID, "waiting"));
        assertThrows(IOException.class, () -> journal.record("Z" + ID.substring(1), "done"));
        assertEquals(ID + " started\n" + ID + " done\n", Files.readString(log));
        assertEquals("done", new DeliveryJournal(log).state(ID));
        // A last line with no newline, or with a trailing space, makes the file unreadable, so the
        // journal cannot be opened.
        Files.writeString(log, ID + " done");
        assertThrows(IOException.class, () -> new DeliveryJournal(log));
        Files.writeString(log, ID + " done \n");
        assertThrows(IOException.class, () -> new DeliveryJournal(log));
    }

    @Test
    void boundedBodyFailsAndCancelsPastItsCap() {
        AtomicBoolean cancelled = new AtomicBoolean();
        BoundedBody body = new BoundedBody();
        body.onSubscribe(new Flow.Subscription() {
            @Override public void request(long n) {}
            @Override public void cancel() { cancelled.set(true); }
        });
        // Exactly LIMIT bytes fit, and the one extra byte in the next batch trips the cap.
        body.onNext(List.of(ByteBuffer.allocate(BoundedBody.LIMIT)));
        body.onNext(List.of(ByteBuffer.allocate(1)));
        // Completing after the failure does not replace the IOException.
        body.onComplete();
        ExecutionException failure = assertThrows(ExecutionException.class, () -> body.getBody().toCompletableFuture().get());
        assertInstanceOf(IOException.class, failure.getCause());
        assertTrue(cancelled.get());
    }
}
