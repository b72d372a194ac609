/*
 * Schedules named tasks and refuses a second registration under an id that is already held. Mode 0
 * gives each id its own single-thread executor, while mode 1 and every repeating task share one
 * three-thread pool and keep their ScheduledFuture; any other mode value schedules nothing. Both
 * maps and the pool are touched only under one lock. Entries stay until cancelTask or cancelAll
 * removes them, including those of one-shot tasks that have already run.
 */
package app.loader;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class TaskScheduler
{
    private static HashMap<String, ScheduledExecutorService> singleExecutors = null;
    private static HashMap<String, ScheduledFuture<?>> scheduledFutures = null;
    private static ScheduledExecutorService scheduler = null;
    private static Object lock = new Object();

    static {
        singleExecutors = new HashMap<String, ScheduledExecutorService>();
        scheduledFutures = new HashMap<String,ScheduledFuture<?>>();
        scheduler = Executors.newScheduledThreadPool(3);
    }

    /**
     * The id check is made per map, so an id can be held in both modes at once: scheduleOnce(0,
     * "x", ...) followed by scheduleOnce(1, "x", ...) schedules both tasks.
     */
    public static void scheduleOnce(int mode, String taskId, Runnable task, long delay, TimeUnit timeUnit) {
        synchronized(lock) {
            if(mode == 0) {
                if(singleExecutors.containsKey(taskId)) {
                    return;
                }

                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.schedule(task, delay, timeUnit);
                singleExecutors.put(taskId, executor);

            } else if(mode == 1) {
                if(scheduledFutures.containsKey(taskId)) {
                    return;
                }

                // Once cancelAll has shut the pool down, the call returns without recording the
                // id, so isScheduled stays false.
                if(!scheduler.isShutdown()) {
                    ScheduledFuture<?> future = scheduler.schedule(task, delay, timeUnit);
                    scheduledFutures.put(taskId, future);
                }
            }

        }
    }

    /**
     * Fixed rate: with a 10 s period and a 3 s run, starts are 10 s apart; a run that overruns
     * delays the next one rather than overlapping it.
     */
    public static void scheduleRepeating(String taskId, Runnable task, long initialDelay, long period, TimeUnit timeUnit) {
        synchronized(lock) {
            if(!scheduledFutures.containsKey(taskId)) {
                if(!scheduler.isShutdown()) {
                    ScheduledFuture<?> future = scheduler.scheduleAtFixedRate(task, initialDelay, period, timeUnit);
                    scheduledFutures.put(taskId, future);
                }

            }
        }
    }

    /**
     * Fixed delay counts from the end of each run: with a 10 s delay and a 3 s run, starts are 13
     * s apart.
     */
    public static void scheduleWithDelay(int mode, String taskId, Runnable task, long initialDelay, long delay, TimeUnit timeUnit) {
        synchronized(lock) {
            if(mode == 0) {
                if(singleExecutors.containsKey(taskId)) {
                    return;
                }

                ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
                executor.scheduleWithFixedDelay(task, initialDelay, delay, timeUnit);
                singleExecutors.put(taskId, executor);

            } else if(mode == 1) {
                if(scheduledFutures.containsKey(taskId)) {
                    return;
                }

                if(!scheduler.isShutdown()) {
                    ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(task, initialDelay, delay, timeUnit);
                    scheduledFutures.put(taskId, future);
                }
            }

        }
    }

    /**
     * Removes the id from both maps, freeing it for a new registration in either mode;
     * cancel(false) lets a run already in progress finish, and an unknown id does nothing.
     */
    public static void cancelTask(String taskId) {
        synchronized(lock) {
            if(singleExecutors.containsKey(taskId)) {
                singleExecutors.get(taskId).shutdown();
                singleExecutors.remove(taskId);
            }

            if(scheduledFutures.containsKey(taskId)) {
                scheduledFutures.get(taskId).cancel(false);
                scheduledFutures.remove(taskId);
            }

        }
    }

    /**
     * True while the id is held in either map, which also covers a one-shot task that has finished
     * but has not been cancelled.
     */
    public static boolean isScheduled(String taskId) {
        synchronized(lock) {
            if(!singleExecutors.containsKey(taskId)) {
                if(scheduledFutures.containsKey(taskId)) {
                    return true;
                }

                return false;
            }
        }

        return true;
    }

    /**
     * Shuts the shared pool down for good, so later mode 1 and repeating calls are ignored.
     * shutdownNow also drops delayed one-shot tasks that have not run yet.
     */
    public static void cancelAll() {
        synchronized(lock) {
            // shutdownNow interrupts running tasks and drops queued ones; clearing the maps
            // afterwards frees every id.
            for (String key : singleExecutors.keySet()) {
                singleExecutors.get(key).shutdownNow();
            }

            singleExecutors.clear();
            scheduler.shutdownNow();
            scheduledFutures.clear();

        }
    }
}
