package com.dorlatec.iitgo.rdesktop;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder interface of RemoteAH: reaches the ActivityHolder of another activity.
 */
interface IRemoteAH extends IInterface {
	void setInBackground(boolean inBackground) throws RemoteException;

	int getFeaturesMask() throws RemoteException;
}
