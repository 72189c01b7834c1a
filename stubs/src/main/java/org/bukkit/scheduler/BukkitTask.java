/* Stand-in for the Paper server API, not the real server: only what ServerRules calls. */
package org.bukkit.scheduler;

/** A task the server runs once at a tick, or again every period ticks until cancelled. */
public class BukkitTask {
    private final Runnable task;
    private final long period;
    private long next;
    private boolean cancelled;

    public BukkitTask(Runnable task, long next, long period) {
        this.task = task;
        this.next = next;
        this.period = period;
    }

    public void cancel() { cancelled = true; }

    /** Runs the task if it is due at this tick; false once it will never run again. */
    public boolean tick(long now) {
        if (!cancelled && next == now) {
            if (period > 0) next += period;
            else cancelled = true;
            task.run();
        }
        return !cancelled;
    }
}
