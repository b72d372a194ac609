/*
 * Checks one-shot, fixed-delay and fixed-rate tasks keyed by string id in modes 0 and 1, waiting
 * on latches for the runs. It also checks that cancelAll() stops mode 1 for good, so that part has
 * to run last.
 */
package app.loader;

import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TaskSchedulerTest {

    @Test
    public void runsRepeatsAndCancelsByIdInBothModes() throws Exception {
        CountDownLatch once = new CountDownLatch(2);
        // An id is accepted once per mode, so these two calls count the latch down twice and the
        // third call is dropped.
        TaskScheduler.scheduleOnce(0, "a", once::countDown, 1, TimeUnit.MILLISECONDS);
        TaskScheduler.scheduleOnce(1, "a", once::countDown, 1, TimeUnit.MILLISECONDS);
        TaskScheduler.scheduleOnce(1, "a", once::countDown, 1, TimeUnit.MILLISECONDS); // id taken: ignored
        assertTrue(once.await(5, TimeUnit.SECONDS));
        // A one-shot task that has already run still reports as scheduled until it is cancelled.
        assertTrue(TaskScheduler.isScheduled("a"));
        TaskScheduler.cancelTask("a");
        assertFalse(TaskScheduler.isScheduled("a"));

        CountDownLatch repeats = new CountDownLatch(3);
        // Three runs at 5 ms intervals with no initial delay must arrive within five seconds.
        TaskScheduler.scheduleWithDelay(0, "r0", repeats::countDown, 0, 5, TimeUnit.MILLISECONDS);
        assertTrue(repeats.await(5, TimeUnit.SECONDS));
        CountDownLatch fixedRate = new CountDownLatch(3);
        TaskScheduler.scheduleRepeating("r1", fixedRate::countDown, 0, 5, TimeUnit.MILLISECONDS);
        assertTrue(fixedRate.await(5, TimeUnit.SECONDS));
        TaskScheduler.cancelTask("r0");
        TaskScheduler.cancelTask("r1");

        AtomicInteger runs = new AtomicInteger();
        TaskScheduler.scheduleWithDelay(1, "r2", runs::incrementAndGet, 0, 5, TimeUnit.MILLISECONDS);
        TaskScheduler.cancelAll();
        // The 50 ms pause lets any run already in progress finish before the count is taken.
        Thread.sleep(50);
        int after = runs.get();
        TaskScheduler.scheduleOnce(1, "late", runs::incrementAndGet, 0, TimeUnit.MILLISECONDS);
        TaskScheduler.scheduleRepeating("late2", runs::incrementAndGet, 0, 1, TimeUnit.MILLISECONDS);
        Thread.sleep(50);
        // After cancelAll, the later one-shot and repeating tasks neither run nor appear as
        // scheduled.
        assertEquals("mode 1 ends for good after cancelAll", after, runs.get());
        assertFalse(TaskScheduler.isScheduled("late"));
    }
}
