package com.dorlatec.iitgo.rdesktop;

import android.os.Bundle;
import android.os.Handler;

/**
 * DialogHolder of a MessageBox; the buttons send their answer to loopHandler, which the waiting
 * thread loops on.
 */
class MessageBoxHolder extends DialogHolder {
	volatile Handler loopHandler;

	MessageBoxHolder(ActivityHolder activityHolder, int dialogId, Bundle args) {
		super(activityHolder, dialogId, args);
	}
}
