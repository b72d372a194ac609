/*
 * Wraps one intent so NetworkStateReceiver.handleIntent can process it later, using the shared
 * static appContext as it stands at run time.
 */
package app.loader;

import android.content.Intent;

final class IntentDispatchRunnable implements Runnable {

	private final Intent intent;
	private NetworkStateReceiver receiver;

	IntentDispatchRunnable(NetworkStateReceiver receiver, Intent intent) {
		this.receiver = receiver;
		this.intent = intent;
	}

	@Override
	public void run() {
		NetworkStateReceiver.handleIntent(NetworkStateReceiver.appContext, intent);
	}
}
