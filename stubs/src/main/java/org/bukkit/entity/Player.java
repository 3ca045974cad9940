/* Stand-in for the Bukkit API (no reachable registry serves it): only what LevelBridge calls. */
package org.bukkit.entity;

import java.io.PrintStream;
import java.util.Set;
import java.util.UUID;

import org.bukkit.command.CommandSender;

/** An online player; what is sent to the player is printed with the player's name. */
public class Player implements CommandSender {
    private final String name;
    private final UUID uuid;
    private final Set<String> permissions;
    private final PrintStream out;

    public Player(String name, UUID uuid, Set<String> permissions, PrintStream out) {
        this.name = name;
        this.uuid = uuid;
        this.permissions = permissions;
        this.out = out;
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String permission) {
        // Only the given set counts here; Bukkit also applies operator status and defaults.
        return permissions.contains(permission);
    }
}
