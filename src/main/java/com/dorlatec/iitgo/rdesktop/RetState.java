/*
 * Carried back to rdesktop as the extra "com.dorlatec.retState". writeToParcel and
 * createFromParcel must use the same order: the boolean as an int, then the connection.
 */
package com.dorlatec.iitgo.rdesktop;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorlatec.iitgo.util.ConnectionInfo;

/**
 * Result of the login activity: the host connection to open and whether a hardware keyboard is
 * present.
 */
class RetState implements Parcelable {
	boolean hwkeyboardPresent;
	ConnectionInfo connectionInfo;

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(hwkeyboardPresent ? 1 : 0);
		dest.writeParcelable(connectionInfo, flags);
	}

	public static final Parcelable.Creator<RetState> CREATOR = new Parcelable.Creator<RetState>() {
		public RetState createFromParcel(Parcel in) {
			RetState s = new RetState();
			s.hwkeyboardPresent = in.readInt() != 0;
			// Passes ConnectionInfo's class loader so its Parcelable class can be found when the
			// result is read back.
			s.connectionInfo = in.readParcelable(ConnectionInfo.class.getClassLoader());
			return s;
		}

		public RetState[] newArray(int size) {
			return new RetState[size];
		}
	};
}
