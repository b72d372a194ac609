/*
 * Runnable whose run does nothing; it only keeps the monitor passed in.
 */
package app.loader;

final class EmptyRunnable implements Runnable {
    private CellOfferMonitor host;

    EmptyRunnable(CellOfferMonitor host) {
        this.host = host;
    }

    @Override
    public final void run() {
    }
}
