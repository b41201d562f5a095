/*
 * Runs a Runnable on an activity's UI thread, blocks the caller until it finishes and passes any
 * failure back to the caller. The Runnable itself serves as the monitor. The caller holds it while
 * posting and waiting, and the UI side takes it to run the task, record any Throwable, set done
 * and notify.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.util.Log;

public class NetDialog {

	// not to be instantiated
	private NetDialog() {
	}
	
	public static void doInUiThread(final Activity activity, final Runnable runnable) {
		try {
			// Only InterruptedException is swallowed and logged; runtime failures from the task
			// still propagate.
			doInUiThreadInterruptable(activity, runnable);
		} catch (InterruptedException e) {
			Log.w(Config.TAG, e);
		}
	}
	
	// performs runnable.run() on the UI thread and waits until it has finished
	public static void doInUiThreadInterruptable(final Activity activity, final Runnable runnable) throws InterruptedException {
        if(activity == null) {
        	throw new InterruptedException("ctx == null");
        }
		final long callerThreadId = Thread.currentThread().getId();
        final boolean[] done = new boolean[] { false };
        final Throwable[] ex = new Throwable[] { null };
		// The caller holds this lock until wait() releases it, so the UI thread cannot notify
		// before the caller is waiting.
		synchronized (runnable) {
			activity.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// A destroyed activity skips the task and makes the caller throw
					// InterruptedException.
					if((activity instanceof Destroyable) && ((Destroyable) activity).isDestroyed()) {
						synchronized (runnable) {
							done[0] = true;
							ex[0] = new InterruptedException("destroyed");
							runnable.notifyAll();
						}
						return;
					}
					long uiThreadId = Thread.currentThread().getId();
					// Called from the UI thread, runOnUiThread runs this at once, still under the
					// caller's reentrant lock. done is set first so the wait loop is skipped, and
					// exceptions from run() go straight to the caller.
					if(callerThreadId == uiThreadId) {
						// this is the same thread, we cannot synchronize
						done[0] = true;
						runnable.run();
					} else {
						synchronized (runnable) {
							try {
								runnable.run();
							} catch (Throwable e) {
								ex[0] = e;
								Log.w(Config.TAG, e);
							}
						
							done[0] = true;
							runnable.notifyAll();
							// An Error is rethrown on the UI thread as well, while the caller gets
							// it wrapped in a RuntimeException.
							if(ex[0] instanceof Error) {
								throw (Error) ex[0];
							}
						}
					}
				}
			});

			while (!done[0]) {
				try {
					runnable.wait();
				} catch (InterruptedException e) {
					throw e;
				}
			}

			if (ex[0] != null) {
				if (ex[0] instanceof InterruptedException) {
					throw (InterruptedException) ex[0];
				} else if (ex[0] instanceof RuntimeException) {
					throw (RuntimeException) ex[0];
				} else {
					throw new RuntimeException(ex[0]);
				}
			}
		}
	}


}
