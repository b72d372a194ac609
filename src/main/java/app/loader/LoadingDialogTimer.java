/*
 * Polls every two seconds until the owner's progress dialog is gone, the owner stops running or
 * 120000 ms (two minutes) have passed, then dismisses and clears any dialog still set.
 */
package app.loader;

final class LoadingDialogTimer extends Thread {
    private LoadingActivity owner = null;

    LoadingDialogTimer(final LoadingActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        final long startTime = System.currentTimeMillis();
        while (true) {
            try {
                // An interrupted sleep is ignored, so the loop goes on until one of its exit
                // checks holds.
                Thread.sleep(2000);
            }
            catch (Exception e) {}

            final long currentTime = System.currentTimeMillis();
            if ((this.owner.progressDialog == null) || !this.owner.isRunning || (currentTime - startTime >= 120000)) {
                break;
            }
        }

        if (this.owner.progressDialog != null) {
            this.owner.progressDialog.dismiss();
            this.owner.progressDialog = null;
        }
    }
}
