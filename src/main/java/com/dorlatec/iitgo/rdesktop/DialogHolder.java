/*
 * Wraps one activity-managed dialog id and its parameters. show and dismiss change flags under a
 * private lock and run the real activity call through performUIActionAndWait. After a dismiss or
 * close, show does nothing, and close drops the activity holder.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

class DialogHolder {
	private int dialogId;
	/**
	 * Shared counter, incremented under the class lock; seqNum is used only in toString.
	 */
	static int seqNumGen = 1;
	private int seqNum;
	private boolean dismissed = false;
	private boolean shown = false;
	private boolean closed = false;
	private Bundle params;
	private final Object sync = new Object();
	private ActivityHolder activityHolder;

	public DialogHolder(ActivityHolder activityHolder, int dialogId, Bundle params) {
		this.dialogId = dialogId;
		this.activityHolder = activityHolder;
		this.params = params;
		synchronized (DialogHolder.class) {
			seqNum = seqNumGen++;
		}
	}

	public DialogHolder(ActivityHolder activityHolder, int dialogId) {
		this(activityHolder, dialogId, null);
	}

	public void show() {
		rdesktop.printStack();
		synchronized (sync) {
			// A dialog is shown at most once and never after it has been dismissed.
			if (!shown && !dismissed && !closed) {
				shown = true;
				activityHolder.performUIActionAndWait(activity -> doShow(activity));
			}
		}
	}

	public void dismiss() {
		rdesktop.printStack();
		synchronized (sync) {
			if (!dismissed && !closed) {
				dismissed = true;
				shown = false;
				activityHolder.performUIActionAndWait(activity -> doDismiss(activity));
			}
		}
	}
	
	public int getId() {
		return dialogId;
	}
	
	public boolean isDismissed() {
		return dismissed;
	}

	public boolean isClosed() {
		return closed;
	}

	public String toString() {
		return "DialogHolder" + seqNum + "(id=" + dialogId + ")";
	}
	
	public void performAction(ActivityHolder.ActivityAction action) {
		if (activityHolder != null) {
			activityHolder.performAction(action);
		}
	}
	
	private void doDismiss(Activity activity) {
		// The holder closes even when dismissDialog throws for an id that was never shown.
		if(activity != null && !closed) {
			try {
				activity.dismissDialog(dialogId);
			} catch (IllegalArgumentException e) {
				Log.w(Config.TAG, e); // thrown if no dialog with this id was shown
			}
			close();
		}
	}
	
	private void doShow(Activity activity) {
		// Flags are checked again when the UI action runs.
		if(activity != null && !closed && shown) {
			activity.showDialog(dialogId, params);
		}
	}
	
	private void close() {
		closed = true;
		activityHolder = null;
	}

	protected void finalize() {
		close();
	}
}
