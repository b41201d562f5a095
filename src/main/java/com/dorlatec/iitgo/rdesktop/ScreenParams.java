/*
 * Holds only fields and has no logic. AccountSettings.createSettings copies comparatorNum,
 * filterBtnText and sortBtnText from it only when accountLogin is true, so those fields must be
 * set before it is called.
 */
package com.dorlatec.iitgo.rdesktop;

import android.net.Uri;

/**
 * Shared state of the login screen flow, handed from screen to screen by MainAnimator.
 */
class ScreenParams {
	boolean accountLogin;
	String accountName;
	String accountPassword;
	String certName;
	String certPassword;
	Uri certPath;
	ComputerState[] compList;
	int comparatorNum;
	String computerName;
	String filterBtnText;
	boolean isCertError;
	boolean isExpired;
	boolean isViewCert;
	ComputerListAdapter listAdapter;
	Runnable loginAction;
	String password;
	boolean save_accountName;
	boolean save_accountPassword;
	boolean save_computerName;
	boolean save_password;
	boolean save_userName;
	boolean save_wakeupPassword;
	ComputerState selectedItem;
	boolean skipFindComp;
	String sortBtnText;
	String url;
	String userName;
	String wakeupPassword;
	boolean wasGoogleAuthPassed;
	SessionManager.WebLogin webLogin;
}
