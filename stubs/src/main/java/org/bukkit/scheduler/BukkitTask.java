/* Stand-in for the Bukkit API (no reachable registry serves it): only what LevelBridge calls. */
package org.bukkit.scheduler;

/** A task on the main thread, run once or every period ticks until it is cancelled. */
public final class BukkitTask {
    final Runnable task;
    final long period;
    long next;
    volatile boolean cancelled;

    BukkitTask(Runnable task, long next, long period) {
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }
}
