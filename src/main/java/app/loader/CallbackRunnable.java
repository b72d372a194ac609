/*
 * Calls update() on whichever controller the holder references at the moment it runs.
 */
package app.loader;

final class CallbackRunnable implements Runnable {

	private ControllerHolder target;

	CallbackRunnable(ControllerHolder target) {
		this.target = target;
	}

	@Override
	public void run() {
		this.target.controller.update();
	}
}
