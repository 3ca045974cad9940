/*
 * Stores delivery states in an append-only text file of "id state" lines and keeps the latest
 * state per id in a map. The constructor replays the file, with later lines overwriting earlier
 * ones, and rejects a malformed or unterminated file. Each record call forces its line to disk
 * before updating the map.
 */
package pl.peldatro.levelbridge;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class DeliveryJournal {
    private final Path path;
    private final Map<String, String> states = new HashMap<>();

    public DeliveryJournal(Path path) throws IOException {
        this.path = path;
        Files.createDirectories(path.toAbsolutePath().getParent());
        if (Files.exists(path)) {
            String content = Files.readString(path, StandardCharsets.UTF_8);
            // A missing final newline means the last append was cut short, so loading fails
            // instead of trusting a partial line.
            if (!content.isEmpty() && !content.endsWith("\n")) throw new IOException("Incomplete delivery journal");
            for (String line : content.split("\n")) {
                if (line.isEmpty()) continue;
                // The -1 limit keeps trailing empty fields, so a line like "id " splits into two
                // parts and then fails the state check.
                String[] parts = line.split(" ", -1);
                if (parts.length != 2 || !parts[0].matches("[a-f0-9]{32}")
                        || !Set.of("started", "done", "review").contains(parts[1]))
                    throw new IOException("Corrupt journal");
                states.put(parts[0], parts[1]);
            }
        }
    }

    public synchronized String state(String id) {
        return states.get(id);
    }

    public synchronized void record(String id, String state) throws IOException {
        if (!id.matches("[a-f0-9]{32}") || !Set.of("started", "done", "review").contains(state))
            throw new IOException("Invalid record");
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                StandardOpenOption.APPEND)) {
            ByteBuffer buffer = StandardCharsets.UTF_8.encode(id + " " + state + "\n");
            while (buffer.hasRemaining()) channel.write(buffer);
            // Flush to disk before the state is trusted in memory.
            channel.force(true);
        }
        // The map changes only after write and force succeed, so state() never reports a state
        // that failed to reach the file.
        states.put(id, state);
    }
}
