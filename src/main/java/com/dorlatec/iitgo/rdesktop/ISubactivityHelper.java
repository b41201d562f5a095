package com.dorlatec.iitgo.rdesktop;

import android.os.IInterface;

/**
 * Binder interface of SubactivityHelper: tells the starting activity that a subactivity finished.
 */
interface ISubactivityHelper extends IInterface {
	void subactivityFinished(int resultCode);
}
