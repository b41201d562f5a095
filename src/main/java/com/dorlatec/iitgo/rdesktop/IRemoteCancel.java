package com.dorlatec.iitgo.rdesktop;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of RemoteCancel: cancels a running command of another activity.
 */
interface IRemoteCancel extends IInterface {
	void cancel() throws RemoteException;
}
