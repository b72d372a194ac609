/*
 * Callback with one method for a cancelled user choice and one for a confirmed one.
 */
package app.loader;

public interface StateCallback
{
	void onCancel();

	void onConfirm();
}
