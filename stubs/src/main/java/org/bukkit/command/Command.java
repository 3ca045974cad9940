/* Stand-in for the Bukkit API (no reachable registry serves it): only what LevelBridge calls. */
package org.bukkit.command;

/** A command registered in plugin.yml, handed to the plug-in's onCommand and onTabComplete. */
public class Command {
}
