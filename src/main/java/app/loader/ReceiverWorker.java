/*
 * Runnable that holds a NetworkStateReceiver reference; its run method has no statements.
 */
package app.loader;

final class ReceiverWorker implements Runnable {
	private NetworkStateReceiver receiver = null;

	ReceiverWorker(NetworkStateReceiver receiver) {
		this.receiver = receiver;
	}

	public final void run() {
	}
}
