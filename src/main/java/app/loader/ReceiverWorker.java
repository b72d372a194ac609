package app.loader;

/**
 * Keeps the receiver reference, but run does nothing.
 */
final class ReceiverWorker implements Runnable {
	private NetworkStateReceiver receiver = null;

	ReceiverWorker(NetworkStateReceiver paramNetworkStateReceiver) {
		this.receiver = paramNetworkStateReceiver;
	}

	public final void run() {
	}
}
