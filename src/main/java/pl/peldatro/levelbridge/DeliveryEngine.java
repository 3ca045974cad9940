/*
 * Performs one task delivery at most once. It validates the id, player name and optional UUID,
 * then checks the journal for an earlier outcome, the local template allow-list and the expiry
 * time. Next it asks the Dispatcher whether the player is ready, journals "started" before
 * dispatching, and journals the final state afterwards. The DeliveryJournal is the only state that
 * outlives a call, and the Dispatcher supplies the player check and command execution.
 */
package pl.peldatro.levelbridge;

import java.time.Instant;
import java.util.List;
import java.util.Map;

public final class DeliveryEngine {
    private final DeliveryJournal journal;

    public DeliveryEngine(DeliveryJournal journal) {
        this.journal = journal;
    }

    public Result deliver(String id, String template, String player, String uuid, long expiresAt,
            Map<String, List<String>> allowed, Dispatcher dispatcher) throws Exception {
        if (!id.matches("[a-f0-9]{32}") || !player.matches("[A-Za-z0-9_]{3,16}")
                || (!uuid.isEmpty() && !uuid.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")))
            throw new IllegalArgumentException("Invalid delivery");
        String existing = journal.state(id);
        // An id journaled only as "started" maps to "review", so a delivery cut off mid-way is
        // reported rather than retried.
        if (existing != null)
            return new Result(existing.equals("done") ? "done" : "review", "Wynik z trwałego dziennika.");
        if (!allowed.containsKey(template))
            return new Result("rejected", "Akcja niedozwolona lokalnie.");
        // The comparison is in epoch seconds, so a task whose expiresAt equals the current second
        // still runs.
        if (expiresAt < Instant.now().getEpochSecond())
            return new Result("expired", "Zadanie wygasło.");

        String readiness = dispatcher.readiness(player, uuid);
        if (readiness.equals("wait"))
            return new Result("waiting", "Gracz musi być online.");
        // Any readiness value other than "wait" or "ready" counts as an identity mismatch.
        if (!readiness.equals("ready"))
            return new Result("rejected", "UUID nie zgadza się.");

        // Recorded before dispatching so an interrupted delivery is never run a second time.
        journal.record(id, "started");
        try {
            boolean accepted = dispatcher.dispatch(player, uuid, allowed.get(template));
            journal.record(id, accepted ? "done" : "review");
            return new Result(accepted ? "done" : "review", accepted
                    ? "Serwer przyjął polecenia; nie jest to potwierdzenie efektu pluginu wykonawczego."
                    : "Wynik niepewny — sprawdź ręcznie.");
        } catch (Exception e) {
            // If this record call itself throws, the exception leaves deliver and the journal
            // keeps "started".
            journal.record(id, "review");
            return new Result("review", "Przerwana realizacja — bez automatycznego powtarzania.");
        }
    }

    public interface Dispatcher {
        String readiness(String player, String uuid) throws Exception;
        boolean dispatch(String player, String uuid, List<String> commands) throws Exception;
    }

    public record Result(String status, String detail) {
    }
}
