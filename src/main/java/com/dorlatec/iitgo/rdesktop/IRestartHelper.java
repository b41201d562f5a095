package com.dorlatec.iitgo.rdesktop;

import android.os.IInterface;

/**
 * Binder interface of RestartHelper: asks the process that made it whether it is alive, its pid,
 * or to die.
 */
interface IRestartHelper extends IInterface {
	boolean isAlive();

	int getPid();

	void kill();
}
