package com.dorlatec.iitgo.rdesktop;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Computer-list settings of an account login (sort, filter), kept across the session and the
 * restart of the login activity.
 */
class AccountSettings implements Parcelable {
	boolean accountLogin;
	int comparatorNum;
	String filterBtnText;
	String sortBtnText;

	/** Returns the settings of the current account login, or null when not logged in by account. */
	static AccountSettings createSettings(ScreenParams p) {
		if (!p.accountLogin) {
			return null;
		}
		AccountSettings s = new AccountSettings();
		s.accountLogin = true;
		s.comparatorNum = p.comparatorNum;
		s.filterBtnText = p.filterBtnText;
		s.sortBtnText = p.sortBtnText;
		return s;
	}

	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(accountLogin ? 1 : 0);
		dest.writeInt(comparatorNum);
		dest.writeString(filterBtnText);
		dest.writeString(sortBtnText);
	}

	public static final Parcelable.Creator<AccountSettings> CREATOR = new Parcelable.Creator<AccountSettings>() {
		public AccountSettings createFromParcel(Parcel in) {
			AccountSettings s = new AccountSettings();
			s.accountLogin = in.readInt() != 0;
			s.comparatorNum = in.readInt();
			s.filterBtnText = in.readString();
			s.sortBtnText = in.readString();
			return s;
		}

		public AccountSettings[] newArray(int size) {
			return new AccountSettings[size];
		}
	};
}
