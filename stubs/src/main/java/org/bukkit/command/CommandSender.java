/* Stand-in for the Bukkit API (no reachable registry serves it): only what LevelBridge calls. */
package org.bukkit.command;

/** Whoever runs a command: the console or a player. */
public interface CommandSender {
    void sendMessage(String message);

    boolean hasPermission(String permission);
}
