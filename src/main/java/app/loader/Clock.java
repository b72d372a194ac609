/*
 * Both methods read System.currentTimeMillis. getTime divides by 1000 and drops the fraction, so
 * 1500 ms gives 1.
 */
package app.loader;

/**
 * The app's time source.
 */
public final class Clock {

    /** Wall-clock time in seconds. */
    public static long getTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /** Wall-clock time in milliseconds, the unit of SyncConfig.getInterval(). */
    public static long nowMillis() {
        return System.currentTimeMillis();
    }
}
