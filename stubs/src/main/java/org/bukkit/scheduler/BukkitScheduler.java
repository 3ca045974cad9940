/* Stand-in for the Bukkit API (no reachable registry serves it): only what LevelBridge calls. */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.bukkit.plugin.java.JavaPlugin;

/** Queues work for the main thread, which calls tick() 20 times a second. */
public final class BukkitScheduler {
    private final List<BukkitTask> tasks = new ArrayList<>();
    private long tick;

    /** Runs the task after delay ticks (at least one), then every period ticks when period > 0. */
    public synchronized BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period) {
        // The plugin is ignored here; Bukkit throws when it is null or not enabled.
        BukkitTask scheduled = new BukkitTask(task, tick + Math.max(1, delay), period);
        tasks.add(scheduled);
        return scheduled;
    }

    public BukkitTask runTask(JavaPlugin plugin, Runnable task) {
        return runTaskTimer(plugin, task, 1, 0);
    }

    public <T> Future<T> callSyncMethod(JavaPlugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    /** One tick of the main thread: runs the tasks that are due, in the order they were scheduled. */
    public void tick() {
        List<BukkitTask> due;
        synchronized (this) {
            tick++;
            tasks.removeIf(task -> task.cancelled);
            due = tasks.stream().filter(task -> task.next <= tick).toList();
            for (BukkitTask task : due) if (task.period > 0) task.next += task.period; else tasks.remove(task);
        }
        for (BukkitTask task : due) {
            if (task.cancelled) continue;
            try { task.task.run(); } catch (RuntimeException e) { e.printStackTrace(); }
        }
    }
}
