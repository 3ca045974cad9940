package pl.peldatro.levelbridge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;

import org.bukkit.Server;

/** The plug-in on the stand-in server in a test folder, with what the server prints. */
final class Harness {
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    final Server server;

    Harness(Path folder, String... players) throws Exception {
        // Autoflush, so output() sees every line as soon as it is printed.
        server = new Server(folder, new PrintStream(printed, true, StandardCharsets.UTF_8), List.of(players));
        server.start();
    }

    /** Writes the plug-in's config.yml before the server starts or reloads. */
    static void config(Path folder, String yaml) throws Exception {
        // The folder may not exist yet when the config is written before the first start.
        Files.createDirectories(folder.resolve("plugins/LevelBridge"));
        Files.writeString(folder.resolve("plugins/LevelBridge/config.yml"), yaml);
    }

    String output() {
        return printed.toString(StandardCharsets.UTF_8);
    }

    /** Runs a console line and returns what it printed. */
    String run(String line) throws Exception {
        // The command's output is whatever follows this offset. Server.run returns only after the
        // line has run on the main thread.
        int before = output().length();
        server.run(line);
        return output().substring(before);
    }

    /** Waits up to ten seconds for the condition. */
    static void await(Callable<Boolean> condition) throws Exception {
        // 100 tries at 100 ms is about ten seconds. The final check makes a timeout fail the test.
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }
}
