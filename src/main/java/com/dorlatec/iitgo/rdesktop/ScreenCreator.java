package com.dorlatec.iitgo.rdesktop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.rdesktop.SessionManager.CancelCmd;
import com.dorlatec.iitgo.rdesktop.SessionManager.KeystoreManager;
import com.dorlatec.iitgo.rdesktop.SessionManager.WebLogin;

import java.io.File;
import java.io.FilenameFilter;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all the classes for creating screens. The subclass implements method #createScreens() of all
 * necessary screens.
 *
 */
abstract class ScreenCreator {
	
	/**
	 * Returns ScreenCreator subclass with className value at runtime.
	 * 
	 * @param className name of the ScreenCreator subclass to return.
	 * @return constructed ScreenCreator subclass.
	 */
	public static ScreenCreator getCreator(String className) {
		// A null name selects the built-in CommonScreenCreator. A non-null name must resolve to a
		// ScreenCreator class with an accessible no-argument constructor. Otherwise the failure is
		// logged and a RuntimeException is thrown, so a bad name is never silently replaced by the
		// default creator.
		if (className != null) {
			try {
				// Class.newInstance calls the no-argument constructor. The cast throws
				// ClassCastException, which is not caught here, if the named class is not a
				// ScreenCreator.
				return (ScreenCreator)Class.forName(className).newInstance();
			} catch (ClassNotFoundException e) {
				Log.w(Config.TAG, e);
			} catch (IllegalAccessException e) {
				Log.w(Config.TAG, e);
			} catch (InstantiationException e) {
				Log.w(Config.TAG, e);
			}
			// Reached only after one of the three caught exceptions. Each is logged as a warning
			// first, so the log holds the cause while the thrown message holds only the class
			// name.
			throw new RuntimeException("Cannot find class: " + className);
		}
		return new CommonScreenCreator();
	}
	
	/**
	 * Implemented by subclass and called by UIScreens to create and register all the screens
	 * supported by the implementation.
	 * 
	 * @param screens UIScreens to register created Screens to.
	 */
	public abstract void createScreens(UIScreens screens);
	
	/**
	 * Common screen creator for most used screens.
	 * 
	 */
	private static class CommonScreenCreator extends ScreenCreator {
	
		/**
		 * The screens are not stored in locals; other screens reach them through Screen.findById
		 * with the same view id. Because each onCreate resolves its siblings by id, the order of
		 * creation here does not decide which screens can refer to which.
		 */
		@Override
		public void createScreens(UIScreens screens) {
			/**
			 * Login to computer
			 */
			new AbstractScreen(screens, R.id.comploginScreen, R.layout.complogin_screen) {
				// Sibling screens resolved in onCreate. From this screen the error page always
				// returns to loginScreen in state 0, and the fill-in list is pointed back here
				// before it is shown.
				Screen loginScreen;
				Screen fillinListScreen;
				Screen error_page;
				Screen googleAuthScreen;
				
				// Alias of this for use inside the anonymous listeners, where this would refer to
				// the listener object.
				private final Screen comploginScreen = this;
				
				// Token for the login in flight. A fresh one is created on every state change and
				// every Go press. Stop, Cancel and Back cancel it, and the background job checks
				// it only when doLogin returns false.
				CancelCmd cancelCmd;

				EditText loginName;
				CustomSwitch chk_saveName;
				EditText password;
				CustomSwitch chk_savePassword;
				TextView textComputerFound;
				TextView goBtn;
				TextView stopBtn;
				TextView cancelBtn;
				ViewAnimator message;
				TextView textPleaseEnter;
				ProgressBar progressbar;
				Button loginAutoBtn;
				ImageButton fillinListBtn;
				
				ViewAnimator goStopBtn;
				boolean isStop = false;
				// Go and Stop share one slot. makeStop hides Go and shows Stop while a login runs,
				// and makeGo reverses it. Both need onCreate to have found the buttons first.
				private void makeStop() {
					goBtn.setVisibility(View.GONE);
					stopBtn.setVisibility(View.VISIBLE);
					isStop = true;
				}
				private void makeGo() {
					goBtn.setVisibility(View.VISIBLE);
					stopBtn.setVisibility(View.GONE);
					isStop = false;
				}

				// Inputs whose soft keyboard is shown or hidden together. The array is assigned at
				// the end of onCreate, so it is null until then and every listener that uses it
				// runs later.
				TextView[] textInputs;
				
				@Override
				protected void onCreate(View container) {
					super.onCreate(container);
					
					// Shared parameters seed the form. A user name or password already in
					// ScreenParams fills its field and checks its save switch. Otherwise the
					// switch defaults to on, except when domobile is set.
					ScreenParams p = (ScreenParams)getParams();
					fillinListScreen = Screen.findById(ctx, R.id.fillinListScreen);
					error_page = Screen.findById(ctx, R.id.error_page);
					loginScreen = Screen.findById(ctx, R.id.loginScreen);
					googleAuthScreen = Screen.findById(ctx, R.id.googleAuthScreen);
					
					loginAutoBtn = (Button)findViewById(R.id.login_auto_btn);
					// Both the auto-login button and the list button open the saved-values list
					// with a flip animation, with this screen as its return target in state 0.
					// They hide the keyboard first so it does not stay over the list.
					loginAutoBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showKeyboard(false, textInputs);
							fillinListScreen.setNextScreen(comploginScreen, 0);
							mainAnimator.setDisplayedChild(fillinListScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
						}
					});
					fillinListBtn = (ImageButton)findViewById(R.id.fillin_list_btn);
					fillinListBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showKeyboard(false, textInputs);
							fillinListScreen.setNextScreen(comploginScreen, 0);
							mainAnimator.setDisplayedChild(fillinListScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
						}
					});
					
					// The save switches are looked up before the fields because the prefill below
					// checks them.
					chk_saveName = (CustomSwitch)findViewById(R.id.cb_save_name);
					chk_savePassword = (CustomSwitch)findViewById(R.id.cb_save_password);
					textComputerFound = (TextView)findViewById(R.id.computer_found);
					
					loginName = (EditText)findViewById(R.id.complogin_input_name);
					if (p.userName != null) {
						loginName.setText(p.userName);
						chk_saveName.setChecked(true);
					} else {
						chk_saveName.setChecked(!domobile);
					}
					
					// Go is enabled only when both trimmed fields are non-empty; for example, a
					// name of three spaces trims to length 0 and keeps Go disabled. The initial
					// setText calls happen before each watcher is attached, so goBtn, assigned
					// further down, is not touched before it exists.
					loginName.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							int nameLength = loginName.getText().toString().trim().length();
							int passwordLength = password.getText().toString().trim().length();
							goBtn.setEnabled(nameLength > 0 && passwordLength > 0);
						}
					});
					password = (EditText)findViewById(R.id.complogin_input_password);
					password.setTypeface(Typeface.DEFAULT);
					if (p.password != null) {
						password.setText(p.password);
						chk_savePassword.setChecked(true);
					} else {
						chk_savePassword.setChecked(!domobile);
					}
					password.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							int nameLength = loginName.getText().toString().trim().length();
							int passwordLength = password.getText().toString().trim().length();
							goBtn.setEnabled(nameLength > 0 && passwordLength > 0);
						}
					});
					goBtn = (TextView)findViewById(R.id.complogin_go_btn);
					// With network, Go copies the inputs into ScreenParams, saves the switch
					// choices, enters busy state 3 and queues the login job. Without network,
					// domobile returns to the next screen in state 2. A computer list as next
					// screen is left by clicking its logout button, and any other next screen
					// opens in state 3.
					goBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (UIScreens.INTERNET_AVAILABLE) {
								makeStop();
								cancelCmd = new CancelCmd();
	
								ScreenParams p = (ScreenParams)getParams();
								// The user name is trimmed, but the password is stored exactly as
								// typed, so leading or trailing spaces stay part of it.
								p.userName = loginName.getText().toString().trim();
								p.save_userName = chk_saveName.isChecked();
								p.password = password.getText().toString();
								p.save_password = chk_savePassword.isChecked();
								// Account logins keep their save flags under the
								// prefs_savecomplist keys and direct computer logins under
								// prefs_saveUsername and prefs_savePassword. The two modes
								// therefore remember separate switch states, and onStateChanged
								// reads back the pair that matches the login type.
								if(ctx.prefs_loginType==UIScreens.LoginType.BY_ACCOUNT){
									ctx.prefs_savecomplist_userName = p.save_userName;
									ctx.saveSettingB("prefs_savecomplist_userName", ctx.prefs_savecomplist_userName);
									ctx.prefs_savecomplist_password = p.save_password;
									ctx.saveSettingB("prefs_savecomplist_password", ctx.prefs_savecomplist_password);
								}else{
									ctx.prefs_saveUsername = p.save_userName;
									ctx.saveSettingB("prefs_saveUsername", ctx.prefs_saveUsername);
									ctx.prefs_savePassword = p.save_password;
									ctx.saveSettingB("prefs_savePassword", ctx.prefs_savePassword);
								}
	
								// State 3 locks the switches and Cancel and hides the keyboard
								// before the queued job starts, so the values copied above cannot
								// change mid-login.
								setViewState(3);
				
								// Background login job; toString labels it by screen and button.
								// newState starts at 0 and stays 0 after a cancelled login. It
								// becomes 1 or 2 for the two retry return codes and 3 after an
								// error redirect or success, and it is applied on the UI thread at
								// the end.
								Runnable action = new Runnable() {
									public String toString() {
										return "comploginScreen.goBtn";
									}
									@Override
									public void run() {
										ScreenParams p = (ScreenParams)getParams();
										Log.e("dbg1", "222");
										int newState = 0;
										// Cleared before each attempt so an authenticator check
										// passed on an earlier login is not reused for this one.
										p.wasGoogleAuthPassed = false;
										if (!p.webLogin.doLogin(p.userName, p.password, cancelCmd)) {
											// A cancelled attempt logs out to drop any partial
											// session and leaves newState at 0, returning the form
											// to its input state.
											if (cancelCmd.isCancelled()) {
												if (p.webLogin != null) {
													p.webLogin.logout();
												}
											} else if (p.webLogin.getRetCode() == 1001) {
												newState = 1;//TODO: constant!
											} else if (p.webLogin.getRetCode() == 1003) {
												newState = 2;//TODO: constant!
											} else {
												// Any other failure replaces the pending action with
												// a jump to the error page, which returns to
												// loginScreen in state 0. The error state is 3 for
												// code 1002, 4 for code 5 and 0 for anything else.
												// notifyAction is posted to the UI thread to start
												// that jump.
												if (p.webLogin.getRetCode() == 1002) {
													setAction(new Runnable() {
														public void run() {
															error_page.setNextScreen(loginScreen, 0);
															mainAnimator.setDisplayedChild(error_page, 3);
														}
													});
												} else if (p.webLogin.getRetCode() == 5) {
													setAction(new Runnable() {
														public void run() {
															error_page.setNextScreen(loginScreen, 0);
															mainAnimator.setDisplayedChild(error_page, 4);
														}
													});
												} else {
													setAction(new Runnable() {
														public void run() {
															error_page.setNextScreen(loginScreen, 0);
															mainAnimator.setDisplayedChild(error_page, 0);
														}
													});
												}
												ctx.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														notifyAction();
													}
												});
												// State 3 keeps the form locked while the error page
												// takes over.
												newState = 3;//TODO: constant!
											}
										} else {
											//Save computer, usernames and password
											if(ctx.prefs_loginType!=UIScreens.LoginType.BY_ACCOUNT){
												// Only direct computer logins write the computer
												// name, user name and password into prefs. Each
												// value is saved when its switch is on and cleared
												// otherwise, so unticking a switch erases a value
												// saved earlier.
												if (p.save_computerName && p.computerName != null) {
													ctx.prefs_computerName = p.computerName;
													ctx.saveSetting(ctx.prefs_computerName, true);
												} else {
													ctx.prefs_computerName = null;
													ctx.saveSetting(ctx.prefs_computerName, false);
												}
												ctx.prefs_saveComputerName = p.save_computerName;
												ctx.saveSettingB("prefs_saveComputerName", ctx.prefs_saveComputerName);
	
												if (p.save_userName) {
													ctx.prefs_userName = p.userName;
													ctx.saveSetting(ctx.prefs_userName, true);
												} else {
													ctx.prefs_userName = null;
													ctx.saveSetting(ctx.prefs_userName, false);
												}
												
												if (p.save_password) {
													ctx.prefs_password = p.password;
													ctx.saveSetting(ctx.prefs_password, true);
												} else {
													ctx.prefs_password = null;
													ctx.saveSetting(ctx.prefs_password, false);
												}
											}
				
											// Outside domobile, when a list entry is selected, the
											// credentials are also stored in LoginInfoList under
											// that entry's certificate name. Unsaved fields are
											// nulled in ScreenParams first, so the record holds
											// only what the user chose to keep.
											if (!domobile) { 
												if (p.selectedItem != null) { 
													if (!p.save_userName) {
														p.userName = null;
													}
													if (!p.save_password) {
														p.password = null;
													}
													String certName = p.selectedItem.getCertificate();
													new LoginInfoList(ctx).saveLoginInfo(certName, p);
												}
											}

											// A successful login that still needs an authenticator
											// code queues a jump to googleAuthScreen. That screen
											// returns to this screen's next screen in state 0.
											// Otherwise the screen quits on the UI thread.
											if (!p.wasGoogleAuthPassed && p.webLogin.isGoogleAuthRequired()) {
												setAction(() -> {
													googleAuthScreen.setNextScreen(getNextScreen(), 0);
													mainAnimator.setDisplayedChild(googleAuthScreen, 0);
												});

												ctx.runOnUiThread(() -> {
													notifyAction();
												});
											} else {
												ctx.runOnUiThread(() -> {
													quit();
												});
											}
											newState = 3;//TODO: constant!
										}
										// Copied to a final local so the UI-thread runnable can
										// capture it.
										final int newState_ = newState;
										ctx.runOnUiThread(new Runnable() {
											public void run() {
												setViewState(newState_);
											}
										});
									}
								};
								setAction(action);
							} else {
								if (domobile) {
									mainAnimator.setDisplayedChildBack(getNextScreen(), 2);
								} else {
									if (getNextScreen() == Screen.findById(ctx, R.id.computerListScreen)) {
										getNextScreen().findViewById(R.id.logout_btn).performClick();
									} else {
										mainAnimator.setDisplayedChildBack(getNextScreen(), 3);
									}
								}
							}
							notifyAction();
						}
					});
					
					// Stop cancels the running login and disables itself, so a second tap cannot
					// cancel again. The job sees the cancellation only if doLogin then returns
					// false.
					stopBtn = (TextView)findViewById(R.id.complogin_stop_btn);
					stopBtn.setVisibility(View.GONE);
					stopBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							makeGo();
							if (cancelCmd != null) {
								cancelCmd.cancel();
							}
							stopBtn.setEnabled(false);
						}
					});
					
					message = (ViewAnimator)findViewById(R.id.message);
					textPleaseEnter = (TextView)findViewById(R.id.text_please_enter);
					progressbar = (ProgressBar)findViewById(R.id.progress_bar);
					progressbar.setIndeterminate(true);
					
					// Cancel aborts any running attempt, resets the login counter to 0 and goes
					// back to the next screen without giving it a state.
					cancelBtn = (TextView)findViewById(R.id.complogin_cancel_btn);
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (cancelCmd != null) {
								cancelCmd.cancel();
							}
							WebLogin.setLoginTimesOnly(0);
							showKeyboard(false, textInputs);
							mainAnimator.setDisplayedChildBack(getNextScreen());
						}
					});
					
					textInputs = new TextView[] { loginName, password };
				}
				
				// States: 0 asks for credentials, 1 and 2 show retry messages, 3 is busy. Each
				// call refreshes the computer line when a name is known, issues a new cancel token
				// and, outside state 3, reloads the switches from prefs.
				@Override
				protected void onStateChanged(View container, int newState) {
					ScreenParams p = (ScreenParams)getParams();
					if (p.computerName != null) {
						String msg = ctx.getResources().getString(R.string.computer_found_msg, shortenString(p.computerName));
						textComputerFound.setText(msg);
					}
					// A new token on every state change means a Stop from an earlier attempt
					// cannot cancel the next one.
					cancelCmd = new CancelCmd();
					//TODO: save cursor position!
					if (newState != 3) {
						// The fields are refilled from ScreenParams only in state 0 outside
						// domobile, or when another screen has set reinitComploginScreen, such as
						// the fill-in list after deleting a saved value. The flag is cleared so
						// the refill happens once. In states 1 and 2 the typed text is kept.
						if (newState == 0 && !domobile || ctx.reinitComploginScreen) {//If in state=0 events are not from output
							ctx.reinitComploginScreen = false;
							if (p.userName != null) {
								loginName.setText(p.userName);
							} else {
								loginName.setText("");
							}
							if (p.password != null) {
								password.setText(p.password);
							} else {
								password.setText("");
							}
						}
						if(ctx.prefs_loginType==UIScreens.LoginType.BY_ACCOUNT){
							chk_savePassword.setChecked(ctx.prefs_savecomplist_password);
							chk_saveName.setChecked(ctx.prefs_savecomplist_userName);
						}else{
							chk_savePassword.setChecked(ctx.prefs_savePassword);
							chk_saveName.setChecked(ctx.prefs_saveUsername);
						}
						// Same rule as the watchers, applied once here because reloading the
						// switches does not run them.
						goBtn.setEnabled(loginName.getText().toString().trim().length() > 0
							&& password.getText().toString().trim().length() > 0
						);
						chk_saveName.setEnabled(true);
						chk_savePassword.setEnabled(true);
						cancelBtn.setEnabled(true);
					} else {
						// In the busy state the switches and Cancel are locked, while Stop is
						// re-enabled after an earlier tap disabled it.
						goBtn.setEnabled(true);
						chk_saveName.setEnabled(false);
						chk_savePassword.setEnabled(false);
						cancelBtn.setEnabled(false);
						stopBtn.setEnabled(true);
					}
					// The saved-values button is hidden for account logins.
					if (p.accountLogin) {
						fillinListBtn.setVisibility(View.GONE);
					} else {
						fillinListBtn.setVisibility(View.VISIBLE);
					}
					// States 0 to 2 show the keyboard and bring Go back. State 3 only hides the
					// keyboard, leaving Stop visible if makeStop ran.
					switch (newState) {
					case 0:
						String msg = ctx.getResources().getString(R.string.please_enter_password_msg, shortenString(p.computerName));
						textPleaseEnter.setText(msg);
						message.setDisplayedChild(0);
						showKeyboard(true, textInputs);
						makeGo();
						break;
					case 1:
						message.setDisplayedChild(1);
						showKeyboard(true, textInputs);
						makeGo();
						break;
					case 2:
						message.setDisplayedChild(2);
						showKeyboard(true, textInputs);
						makeGo();
						WebLogin.setLoginTimesOnly(0);
						break;
					case 3:
						message.setDisplayedChild(3);
						showKeyboard(false, textInputs);
						break;
					}
				}
				
				// Back works like Cancel without resetting the login counter. cancelCmd is used
				// without a null check, so it relies on onStateChanged or Go having set it.
				@Override
				protected boolean onBackKey() {
					cancelCmd.cancel();
					showKeyboard(false, textInputs);
					mainAnimator.setDisplayedChildBack(getNextScreen());
					return true;
				}
				
				@Override
				protected void onDestroy() {
					showKeyboard(false, textInputs);
				}
				
			};

			
			/**
			 * Input desktop password to connect
			 */
			new AbstractScreen(screens, R.id.comppasswordScreen, R.layout.comppassword_screen) {
				// Variant of the computer login screen that asks only for the desktop password.
				// The user name in ScreenParams is used unchanged, the save choice always goes
				// under the account-mode key, and errors return to computerListScreen instead of
				// loginScreen.
				Screen computerListScreen;
				Screen fillinListScreen;
				Screen error_page;
				
				private final Screen comppasswordScreen = this;
				
				CancelCmd cancelCmd;

				EditText password;
				CustomSwitch chk_savePassword;
				TextView textComputerFound;
				TextView goBtn;
				TextView stopBtn;
				TextView cancelBtn;
				ViewAnimator message;
				TextView textPleaseEnter;
				ProgressBar progressbar;
				Button loginAutoBtn;
				ImageButton fillinListBtn;
				
				ViewAnimator goStopBtn;
				boolean isStop = false;
				private void makeStop() {
					goBtn.setVisibility(View.GONE);
					stopBtn.setVisibility(View.VISIBLE);
					isStop = true;
				}
				private void makeGo() {
					goBtn.setVisibility(View.VISIBLE);
					stopBtn.setVisibility(View.GONE);
					isStop = false;
				}

				TextView[] textInputs;
				
				@Override
				protected void onCreate(View container) {
					super.onCreate(container);
					
					// Only the password prefill is read here; the user name sent with it comes
					// from ScreenParams as set by an earlier screen.
					ScreenParams p = (ScreenParams)getParams();
					computerListScreen = Screen.findById(ctx, R.id.computerListScreen);
					fillinListScreen = Screen.findById(ctx, R.id.fillinListScreen);
					error_page = Screen.findById(ctx, R.id.error_page);
					
					loginAutoBtn = (Button)findViewById(R.id.login_auto_btn);
					// Both the auto-login and list buttons open the saved-values list with this
					// screen as return target, although onStateChanged always hides the list
					// button.
					loginAutoBtn.setOnClickListener(v -> {
						showKeyboard(false, textInputs);
						fillinListScreen.setNextScreen(comppasswordScreen, 0);
						mainAnimator.setDisplayedChild(fillinListScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
					});
					fillinListBtn = (ImageButton)findViewById(R.id.fillin_list_btn);
					fillinListBtn.setOnClickListener(v -> {
						showKeyboard(false, textInputs);
						fillinListScreen.setNextScreen(comppasswordScreen, 0);
						mainAnimator.setDisplayedChild(fillinListScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
					});
					
					chk_savePassword = (CustomSwitch)findViewById(R.id.cb_save_password);
					textComputerFound = (TextView)findViewById(R.id.computer_found);
					
					password = (EditText)findViewById(R.id.complogin_input_password);
					password.setTypeface(Typeface.DEFAULT);
					if (p.password != null) {
						password.setText(p.password);
						chk_savePassword.setChecked(true);
					} else {
						chk_savePassword.setChecked(!domobile);
					}
					// Go needs only a non-blank password; for example, a password of only spaces
					// trims to length 0 and keeps Go disabled.
					password.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							int passwordLength = password.getText().toString().trim().length();
							goBtn.setEnabled(passwordLength > 0);
						}
					});
					goBtn = (TextView)findViewById(R.id.complogin_go_btn);
					// Unlike the computer login screen, Go stores only the password and its
					// switch, always under prefs_savecomplist_password, and a success writes no
					// computer or user name to prefs.
					goBtn.setOnClickListener(v -> {
						if (UIScreens.INTERNET_AVAILABLE) {
							makeStop();
							cancelCmd = new CancelCmd();

							ScreenParams clickParams = (ScreenParams)getParams();
							clickParams.password = password.getText().toString();
							clickParams.save_password = chk_savePassword.isChecked();
							ctx.prefs_savecomplist_password = clickParams.save_password;
							ctx.saveSettingB("prefs_savecomplist_password", ctx.prefs_savecomplist_password);

							setViewState(3);
			
							Runnable action = () -> {
								ScreenParams loginParams = (ScreenParams)getParams();
								// newState starts at 3, and a cancelled attempt sets 0 explicitly.
								// A success stays at 3 while the screen quits, and no
								// authenticator step follows on this screen.
								int newState = 3;
								if (!loginParams.webLogin.doLogin(loginParams.userName, loginParams.password, cancelCmd)) {
									if (cancelCmd.isCancelled()) {
										if (loginParams.webLogin != null) {
											loginParams.webLogin.logout();
										}
										newState = 0;//TODO: constant!
									} else if (loginParams.webLogin.getRetCode() == 1001) {
										newState = 1;//TODO: constant!
									} else if (loginParams.webLogin.getRetCode() == 1003) {
										newState = 2;//TODO: constant!
									} else {
										// Error codes map to the same error page states as on the
										// computer login screen (3 for 1002, 4 for 5, 0
										// otherwise), but the error page then returns to
										// computerListScreen.
										if (loginParams.webLogin.getRetCode() == 1002) {
											setAction(() -> {
												error_page.setNextScreen(computerListScreen, 0);
												mainAnimator.setDisplayedChild(error_page, 3);
											});
										} else if (loginParams.webLogin.getRetCode() == 5) {
											setAction(() -> {
												error_page.setNextScreen(computerListScreen, 0);
												mainAnimator.setDisplayedChild(error_page, 4);
											});
										} else {
											setAction(() -> {
												error_page.setNextScreen(computerListScreen, 0);
												mainAnimator.setDisplayedChild(error_page, 0);
											});
										}
										ctx.runOnUiThread(() -> {
											notifyAction();
										});
										newState = 3;//TODO: constant!
									}
								} else {
									// Outside domobile, a success with a selected entry stores the
									// credentials in LoginInfoList under its certificate name,
									// after nulling the password if it was not to be saved.
									if (!domobile) {
										if (loginParams.selectedItem != null) {
											if (!loginParams.save_password) {
												loginParams.password = null;
											}
											String certName = loginParams.selectedItem.getCertificate();
											new LoginInfoList(ctx).saveLoginInfo(certName, loginParams);
										}
									}
									ctx.runOnUiThread(() -> {
										quit();
									});
								}
								final int newState_ = newState;
								ctx.runOnUiThread(() -> {
									setViewState(newState_);
								});
							};
							setAction(action);
						} else {
							if (domobile) {
								mainAnimator.setDisplayedChildBack(getNextScreen(), 2);
							} else {
								if (getNextScreen() == Screen.findById(ctx, R.id.computerListScreen)) {
									getNextScreen().findViewById(R.id.logout_btn).performClick();
								} else {
									mainAnimator.setDisplayedChildBack(getNextScreen(), 3);
								}
							}
						}
						notifyAction();
					});
					
					// Stop cancels the running attempt and disables itself until the next state
					// change re-enables it.
					stopBtn = (TextView)findViewById(R.id.complogin_stop_btn);
					stopBtn.setVisibility(View.GONE);
					stopBtn.setOnClickListener(v -> {
						makeGo();
						if (cancelCmd != null) {
							cancelCmd.cancel();
						}
						stopBtn.setEnabled(false);
					});
					
					message = (ViewAnimator)findViewById(R.id.message);
					textPleaseEnter = (TextView)findViewById(R.id.text_please_enter);
					progressbar = (ProgressBar)findViewById(R.id.progress_bar);
					progressbar.setIndeterminate(true);
					
					cancelBtn = (TextView)findViewById(R.id.complogin_cancel_btn);
					// Cancel aborts any attempt, resets the login counter and returns to the next
					// screen.
					cancelBtn.setOnClickListener(v -> {
						if (cancelCmd != null) {
							cancelCmd.cancel();
						}
						WebLogin.setLoginTimesOnly(0);
						showKeyboard(false, textInputs);
						mainAnimator.setDisplayedChildBack(getNextScreen());
					});
					
					textInputs = new TextView[] { password };
				}
				
				// Same states as the computer login screen: 0 prompt, 1 and 2 retry messages, 3
				// busy.
				@Override
				protected void onStateChanged(View container, int newState) {
					ScreenParams p = (ScreenParams)getParams();
					if (p.computerName != null) {
						String msg = ctx.getResources().getString(R.string.computer_found_msg, shortenString(p.computerName));
						textComputerFound.setText(msg);
					}
					cancelCmd = new CancelCmd();
					//TODO: save cursor position!
					if (newState != 3) {
						// Same refill rule as the computer login screen, but only the password is
						// refilled, and the switch always reads the account-mode flag.
						if (newState == 0 && !domobile || ctx.reinitComploginScreen) {//If in state=0 events are not from output
							ctx.reinitComploginScreen = false;
							if (p.password != null) {
								password.setText(p.password);
							} else {
								password.setText("");
							}
						}
						chk_savePassword.setChecked(ctx.prefs_savecomplist_password);
						goBtn.setEnabled(password.getText().toString().trim().length() > 0);
						chk_savePassword.setEnabled(true);
						cancelBtn.setEnabled(true);
					} else {
						goBtn.setEnabled(true);
						chk_savePassword.setEnabled(false);
						cancelBtn.setEnabled(false);
						stopBtn.setEnabled(true);
					}
					// The saved-values button is always hidden here, whatever the login type.
					fillinListBtn.setVisibility(View.GONE);
					switch (newState) {
					case 0:
						String msg = ctx.getResources().getString(R.string.please_enter_mydesktop_password_msg, shortenString(p.computerName));
						textPleaseEnter.setText(msg);
						message.setDisplayedChild(0);
						showKeyboard(true, textInputs);
						makeGo();
						break;
					case 1:
						message.setDisplayedChild(1);
						showKeyboard(true, textInputs);
						makeGo();
						break;
					case 2:
						message.setDisplayedChild(2);
						showKeyboard(true, textInputs);
						makeGo();
						WebLogin.setLoginTimesOnly(0);
						break;
					case 3:
						message.setDisplayedChild(3);
						showKeyboard(false, textInputs);
						break;
					}
				}
				
				// Back cancels the current token, hides the keyboard and returns to the next
				// screen; it relies on a token having been created already.
				@Override
				protected boolean onBackKey() {
					cancelCmd.cancel();
					showKeyboard(false, textInputs);
					mainAnimator.setDisplayedChildBack(getNextScreen());
					return true;
				}
				
				@Override
				protected void onDestroy() {
					showKeyboard(false, textInputs);
				}
				
			};

			// Entry screen for a six-digit authenticator code. Each box moves focus forward when a
			// digit is typed and back on Delete in an empty box, and typing the last digit enters
			// state 2, which verifies the code in the background. State 0 is a fresh entry and
			// state 1 a wrong code with the error text shown.
			new AbstractScreen(screens, R.id.googleAuthScreen, R.layout.google_auth) {
				ArrowButton backBtn;
				TextView errorText;

				// Boxes in entry order; index 5 is the last digit and triggers verification.
				final EditText[] digits = new EditText[6];
				ViewAnimator animator;

				TextView[] textInputs;

				@Override
				protected void onCreate(View view) {
					super.onCreate(view);

					// Back returns to the screen and state set through setNextScreen, the same as
					// the back key.
					backBtn = (ArrowButton) findViewById(R.id.back_btn);
					backBtn.setOnClickListener(v -> {
						mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
					});
					errorText = (TextView) findViewById(R.id.error_text);

					digits[0] = (EditText) findViewById(R.id.digit_1);
					digits[1] = (EditText) findViewById(R.id.digit_2);
					digits[2] = (EditText) findViewById(R.id.digit_3);
					digits[3] = (EditText) findViewById(R.id.digit_4);
					digits[4] = (EditText) findViewById(R.id.digit_5);
					digits[5] = (EditText) findViewById(R.id.digit_6);
					animator = (ViewAnimator) findViewById(R.id.animator);

					// Each box except the last gets a watcher that focuses the next box once it
					// holds a digit. The last box calls onLastDigitTyped instead.
					for (int i = 0; i < digits.length; i++) {
						EditText digit = digits[i];

						if (i == digits.length - 1) {
							digit.addTextChangedListener(TextChangedListener.of(this::onLastDigitTyped));
						} else {
							EditText nextDigit = digits[i + 1];
							digit.addTextChangedListener(TextChangedListener.of(editable -> {
								focusOnDigit(nextDigit, editable);
							}));
						}

						// Boxes after the first consume a Delete key-down in an empty box and
						// focus the previous box. A non-empty box lets the key through, so its own
						// digit is deleted first and a second Delete moves back.
						if (i > 0) {
							EditText prevDigit = digits[i - 1];
							digit.setOnKeyListener((v, keyCode, event) -> {
								if (digit.getText().toString().isEmpty()
										&& event.getAction() == KeyEvent.ACTION_DOWN
										&& event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
									ctx.runOnUiThread(prevDigit::requestFocus);
									return true;
								}
								return false;
							});
						}
					}

					// Copies the boxes into a TextView array, the type that showKeyboard takes.
					textInputs = Arrays.copyOf(digits, digits.length, TextView[].class);
					// State 0 is entered through the UI thread at the end of creation, so the
					// boxes start empty with focus on the first.
					ctx.runOnUiThread(() -> {
						setViewState(0);
					});
				}

				// Only the first character is tested, so an empty box after a deletion or a
				// non-digit does not start verification; for example, typing 7 into the sixth box
				// enters state 2.
				final void onLastDigitTyped(Editable editable) {
					String text = editable.toString();
					if (!text.isEmpty()) {
						char chr = text.charAt(0);
						if (chr >= '0' && chr <= '9') {
							ctx.runOnUiThread(() -> {
								setViewState(2);
							});
						}
					}
				}

				// Moves focus to the given box only when the edited box now starts with a digit
				// from 0 to 9. Clearing a box fires the watcher with empty text and leaves focus
				// where it is.
				final void focusOnDigit(EditText digit, Editable editable) {
					String text = editable.toString();
					if (!text.isEmpty()) {
						char chr = text.charAt(0);
						if (chr >= '0' && chr <= '9') {
							ctx.runOnUiThread(digit::requestFocus);
						}
					}
				}

				@Override
				protected void onStateChanged(View container, int newState) {
					errorText.setVisibility((newState == 1) ? View.VISIBLE : View.GONE);

					// States 0 and 1 queue a reset that clears every box, re-enables Back, shows
					// the input page of the animator and focuses the first box. Clearing boxes
					// fires their watchers with empty text, which neither moves focus nor
					// verifies.
					if (newState == 0 || newState == 1) {
						setAction(() -> {
							ctx.runOnUiThread(() -> {
								for (EditText digit : digits) {
									digit.setText("");
								}
								backBtn.setEnabled(true);
								animator.setDisplayedChild(0);
								digits[0].requestFocus();
							});
						});

						showKeyboard(true, textInputs);
						notifyAction();
					}

					// State 2 joins the six boxes in order into the code string before anything
					// clears them, then queues the check. A wrong code re-enters state 1. A right
					// one sets wasGoogleAuthPassed, so the login paths skip this screen, and
					// quits.
					if (newState == 2) {
						StringBuilder sb = new StringBuilder();
						for (EditText digit : digits) {
							sb.append(digit.getText().toString());
						}

						setAction(() -> {
							ScreenParams p = (ScreenParams) getParams();
							if (!p.webLogin.verifyGoogleAuthCode(sb.toString())) {
								ctx.runOnUiThread(() -> {
									setViewState(1);
								});
							} else {
								p.wasGoogleAuthPassed = true;
								ctx.runOnUiThread(() -> {
									quit();
								});
							}
						});

						// While checking, the keyboard is hidden, Back is disabled and the
						// animator shows its second page, so the code cannot change mid-check.
						showKeyboard(false, textInputs);
						ctx.runOnUiThread(() -> {
							backBtn.setEnabled(false);
							animator.setDisplayedChild(1);
						});
						notifyAction();
					}
				}

				// Back returns to the screen and state given by setNextScreen.
				@Override
				protected boolean onBackKey() {
					mainAnimator.setDisplayedChildBack(getNextScreen(), getNextState());
					return true;
				}

				@Override
				protected void onDestroy() {
					showKeyboard(false, textInputs);
				}
			};

			/**
			 * Input wakeup password
			 */
			new AbstractScreen(screens, R.id.wakeupPasswordScreen, R.layout.wakeup_password) {
				// Wakeup password entry. Go sends the password through webLogin.doWakeup in the
				// background and routes to online_page, wakingUp_page or error_page by the result.
				// Return code 2005 keeps the user on this screen in state 1.
				EditText password;
				CustomSwitch chk_saveWakeupPassword;
				TextView goBtn;
				TextView cancelBtn;
				ViewAnimator message;
				TextView textPleaseEnter;
				ProgressBar progressBar;
				Button loginAutoBtn;
				ImageButton fillinListBtn;
				
				Screen computerListScreen;
				Screen wakingUp_page;
				Screen online_page;
				Screen wakeupPasswordScreen;
				Screen error_page;
				Screen fillinListScreen;
				
				// wakeupPasswordScreen and wakeupPasswordScreen_ both refer to this screen; the
				// final one is the one the listeners capture.
				private final Screen wakeupPasswordScreen_ = this;
				
				TextView[] textInputs;
				
				@Override
				protected void onCreate(View container) {
					super.onCreate(container);
					
					fillinListScreen = Screen.findById(ctx, R.id.fillinListScreen);
					computerListScreen = Screen.findById(ctx, R.id.computerListScreen);
					online_page = Screen.findById(ctx, R.id.online_page);
					wakingUp_page = Screen.findById(ctx, R.id.wakingUp_page);
					wakeupPasswordScreen = this;
					error_page = Screen.findById(ctx, R.id.error_page);
					
					progressBar = (ProgressBar)findViewById(R.id.progress_bar);
					progressBar.setIndeterminate(true);
					
					// Both list buttons open the saved-values list with this screen as its return
					// target in state 0.
					loginAutoBtn = (Button)findViewById(R.id.login_auto_btn);
					loginAutoBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showKeyboard(false, textInputs);
							fillinListScreen.setNextScreen(wakeupPasswordScreen_, 0);
							mainAnimator.setDisplayedChild(fillinListScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
						}
					});
					fillinListBtn = (ImageButton)findViewById(R.id.fillin_list_btn);
					fillinListBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showKeyboard(false, textInputs);
							fillinListScreen.setNextScreen(wakeupPasswordScreen_, 0);
							mainAnimator.setDisplayedChild(fillinListScreen, 0, new FlipAnimation(1), new FlipAnimation(2));
						}
					});
					
					chk_saveWakeupPassword = (CustomSwitch)findViewById(R.id.cb_save_wakeup_password);
					
					password = (EditText)findViewById(R.id.wakeup_password);
					password.setTypeface(Typeface.DEFAULT);
					// Prefills from the saved wakeup password. With none saved, the field is
					// emptied and the switch defaults to on except in domobile.
					if (ctx.prefs_wakeupPassword != null) {
						password.setText(ctx.prefs_wakeupPassword);
						chk_saveWakeupPassword.setChecked(true);
					} else {
						password.setText("");
						chk_saveWakeupPassword.setChecked(!domobile);
					}
					password.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							// Go is enabled only for a non-blank password.
							int len = s.toString().trim().length();
							goBtn.setEnabled(len > 0);
						}
					});
					
					message = (ViewAnimator)findViewById(R.id.message);
					textPleaseEnter = (TextView)findViewById(R.id.text_please_enter);
					cancelBtn = (TextView)findViewById(R.id.cancel_btn);
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mainAnimator.setDisplayedChildBack(getNextScreen());
							showKeyboard(false, textInputs);
						}
					});
					
					goBtn = (TextView)findViewById(R.id.go_btn);
					// With network, Go records the password and switch in ScreenParams, enters
					// state 2 and queues doWakeup. Without network it leaves the same way the
					// login screens do. Both branches then notify the action queue and hide the
					// keyboard.
					goBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (UIScreens.INTERNET_AVAILABLE) {
								ScreenParams p = (ScreenParams)getParams();
								p.wakeupPassword = password.getText().toString();
								p.save_wakeupPassword = chk_saveWakeupPassword.isChecked();
								// The switch goes under the account-mode or the direct-mode key by
								// login type, like the login screens.
								if(ctx.prefs_loginType==UIScreens.LoginType.BY_ACCOUNT){
									ctx.prefs_savecomplist_wakeupPassword = p.save_wakeupPassword;
									ctx.saveSettingB("prefs_savecomplist_wakeupPassword", ctx.prefs_savecomplist_wakeupPassword);
								}else{
									ctx.prefs_saveWakeupPassword = p.save_wakeupPassword;
									ctx.saveSettingB("prefs_saveWakeupPassword", ctx.prefs_saveWakeupPassword);
								}
								// Enters the waking-up state before the job runs, disabling Go and
								// hiding the keyboard.
								setViewState(2);//TODO: constant!
				
								Runnable action = new Runnable() {
									public String toString() {
										return "wakeupPasswordScreen.goBtn";
									}
									@Override
									public void run() {
										ScreenParams p = (ScreenParams)getParams();
										// Only a successful doWakeup decides whether the password
										// is kept in prefs or cleared; a failed wakeup leaves the
										// stored one untouched.
										if (p.webLogin.doWakeup(p.wakeupPassword)) {
											if (chk_saveWakeupPassword.isChecked()) {
												ctx.prefs_wakeupPassword = p.wakeupPassword;
												ctx.saveSetting(ctx.prefs_wakeupPassword, true);
											} else {
												ctx.prefs_wakeupPassword = null;
												ctx.saveSetting(ctx.prefs_wakeupPassword, false);
											}
											// An already awake computer opens online_page in state
											// 1 when returning to the computer list and in state 0
											// otherwise. If it is not awake yet, wakingUp_page
											// opens in state 1.
											if (p.webLogin.isWakenUp()) {
												online_page.setNextScreen(getNextScreen());
												mainAnimator.setDisplayedChild(online_page, getNextScreen() == computerListScreen ? 1 : 0);
											} else {
												//WakingUp
												wakingUp_page.setNextScreen(getNextScreen());
												mainAnimator.setDisplayedChild(wakingUp_page, 1);
											}
										} else if (p.webLogin.getRetCode() == 2003) {
											// Wakeup return codes map to error page states: 2003
											// to 9, 2002 to 10, 2444 to 11, 2001 to 12 and any
											// other to 8. In each case the error page returns to
											// this screen's next screen.
											error_page.setNextScreen(getNextScreen());
											mainAnimator.setDisplayedChild(error_page, 9);
										} else if (p.webLogin.getRetCode() == 2002) {
											error_page.setNextScreen(getNextScreen());
											mainAnimator.setDisplayedChild(error_page, 10);
										} else if (p.webLogin.getRetCode() == 2444){
											error_page.setNextScreen(getNextScreen());
											mainAnimator.setDisplayedChild(error_page, 11);
										} else if (p.webLogin.getRetCode() == 2001){
											error_page.setNextScreen(getNextScreen());
											mainAnimator.setDisplayedChild(error_page, 12);
										} else if (p.webLogin.getRetCode() == 2005){
											// Code 2005 is the one failure that stays on this
											// screen, posting state 1 to the UI thread so Go is
											// enabled for another try.
											ctx.runOnUiThread(new Runnable() {
												public void run() {
													setViewState(1);
												}
											});
										} else {
											error_page.setNextScreen(getNextScreen());
											mainAnimator.setDisplayedChild(error_page, 8);
										}
									}
								};
								setAction(action);
							} else {
								// Without network, domobile returns to the next screen in state 2.
								// Otherwise a computer list is left through its logout button and
								// any other next screen opens in state 3.
								if (domobile) {
									mainAnimator.setDisplayedChildBack(getNextScreen(), 2);
								} else {
									if (getNextScreen() == Screen.findById(ctx, R.id.computerListScreen)) {
										getNextScreen().findViewById(R.id.logout_btn).performClick();
									} else {
										mainAnimator.setDisplayedChildBack(getNextScreen(), 3);
									}
								}
							}
							notifyAction();
							showKeyboard(false, textInputs);
						}
					});

					textInputs = new TextView[] { password };
				}
				
				@Override
				protected void onStateChanged(View container, int newState) {
					// After this the reinit flag is always false; this screen does not refill its
					// field on it.
					if (!domobile || ctx.reinitWakeupPasswordScreen) {
						ctx.reinitWakeupPasswordScreen = false;					
					}
					switch (newState) {
					case 0://State: Initialization
						ScreenParams p = (ScreenParams)getParams();
						String msg = ctx.getResources().getString(R.string.please_enter_wakeup_password_msg, p.computerName);
						textPleaseEnter.setText(msg);
						message.setDisplayedChild(0);
						showKeyboard(true, textInputs, !domobile);
						// Go follows the current text, since a prefilled password is set before
						// the watcher exists.
						boolean isPasswordEmpty = password.getText().toString().trim().isEmpty();
						goBtn.setEnabled(!isPasswordEmpty);
						chk_saveWakeupPassword.setEnabled(true);
						if(ctx.prefs_loginType==UIScreens.LoginType.BY_ACCOUNT){
							chk_saveWakeupPassword.setChecked(ctx.prefs_savecomplist_wakeupPassword);
						}else{
							// In domobile the switch is on only when the field is non-empty and
							// the saved flag is set; for example, an empty field unchecks it even
							// if the flag is true. Other modes copy the flag as it is.
							chk_saveWakeupPassword.setChecked(domobile ? !isPasswordEmpty && ctx.prefs_saveWakeupPassword : ctx.prefs_saveWakeupPassword);
						}
						// Outside domobile, focus goes to Go when it is enabled and to Cancel
						// otherwise, so a key press lands on a usable button. domobile focuses the
						// password field.
						if (!domobile) {
							if (!goBtn.isEnabled()) {
								cancelBtn.requestFocus();
							} else {
								goBtn.requestFocus();
							}
						} else {
							password.requestFocus();
						}
						break;
					case 1://State: Wakeup failed
						// After a failed wakeup, Go is enabled again and the keyboard reopened for
						// a retry.
						message.setDisplayedChild(1);
						chk_saveWakeupPassword.setEnabled(true);
						if (password.getText() != null) {
							goBtn.setEnabled(true);
						}
						showKeyboard(true, textInputs, !domobile);
						if (!domobile) {
							cancelBtn.requestFocus();
						}
						break;
					case 2://State: WakingUp
						message.setDisplayedChild(2);
						// While waking up, the switch stays enabled but Go is disabled.
						chk_saveWakeupPassword.setEnabled(true);
						showKeyboard(false, textInputs);
						goBtn.setEnabled(false);
						break;
					}
				}
				// Back hides the keyboard and returns to the next screen without a state.
				@Override
				protected boolean onBackKey() {
					showKeyboard(false, textInputs);
					mainAnimator.setDisplayedChildBack(getNextScreen());
					return true;
				}
			};

			/**
			 * Error Page
			 */
			new AbstractScreen(screens, R.id.error_page, R.layout.error_page) {
				// Shared error screen. The state number picks a title, an optional message line
				// with the red cross, and an HTML body from makeHtml loaded into the WebView.
				// Retry and Wake up are shown only in states 6 and 7.
				TextView errorPageTitle;
				TextView[] pss;
				TextView message;
				View redCross;
				View container;
				WebView wv;
				Button wakeupBtn;
				TextView retryBtn;
				boolean wakeupEnabled = true;
				
				EditText wakeupPss;
				
				Screen computerListScreen;
				Screen wakeupPasswordScreen;
				Screen error_page;
				Screen wakingUp_page;
				
				@Override
				protected void onCreate(View c) {
					super.onCreate(c);
					
					if (UIScreens.isTablet) {
						container = findViewById(R.id.error_page_container);
					}
					computerListScreen = Screen.findById(ctx, R.id.computerListScreen);
					wakeupPasswordScreen = Screen.findById(ctx, R.id.wakeupPasswordScreen);
					wakingUp_page = Screen.findById(ctx, R.id.wakingUp_page);
					error_page = Screen.findById(ctx, R.id.error_page);

					// Borrows the wakeup screen's password field, so Wake up can open the keyboard
					// on it when switching to that screen.
					wakeupPss = (EditText)wakeupPasswordScreen.findViewById(R.id.wakeup_password);
					pss = new TextView[] { wakeupPss };

					errorPageTitle = (TextView)findViewById(R.id.error_page_title);
					
					retryBtn = (TextView)findViewById(R.id.retry_btn);
					// Retry returns to the screen and state set by setNextScreen. It passes
					// setDisplayedChild a runnable that reruns the stored loginAction, if there is
					// one.
					retryBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (UIScreens.INTERNET_AVAILABLE) {
								mainAnimator.setDisplayedChild(getNextScreen(), getNextState(), new Runnable() {
									@Override
									public void run() {
										ScreenParams p = (ScreenParams)getParams();
										if (p.loginAction != null) {
											p.loginAction.run();
										}
									}
								});
							} else {
								if (domobile) {
									mainAnimator.setDisplayedChildBack(getNextScreen(), 2);
								} else {
									if (getNextScreen() == Screen.findById(ctx, R.id.computerListScreen)) {
										getNextScreen().findViewById(R.id.logout_btn).performClick();
									} else {
										mainAnimator.setDisplayedChildBack(getNextScreen(), 3);
									}
								}
							}
						}
					});
					// Cancel returns to the next screen in state 0, whatever state setNextScreen
					// requested.
					TextView cancelBtn = (TextView)findViewById(R.id.cancel_btn);
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mainAnimator.setDisplayedChildBack(getNextScreen(), 0);//TODO: Why 0?
						}
					});
					message = (TextView)findViewById(R.id.not_found_text);
					
					redCross = findViewById(R.id.red_cross);
					
					wv = (WebView)findViewById(R.id.webview);
					// Unless isOSLessKitkat is set, the page uses the wide viewport, is scaled to
					// fit its overview, and shows text at 60 percent.
					if (!UIScreens.isOSLessKitkat) {
						WebSettings webSettings = wv.getSettings();
						webSettings.setUseWideViewPort(true);
						webSettings.setLoadWithOverviewMode(true);
						webSettings.setTextZoom(60);
					}
					
					wakeupBtn = (Button)findViewById(R.id.wakeup_btn);
					// Small tablets halve the Wake up button's bottom margin.
					if (UIScreens.isSmallTablet) {
						ViewGroup.MarginLayoutParams pms = (ViewGroup.MarginLayoutParams)wakeupBtn.getLayoutParams();
						pms.setMargins(pms.leftMargin, pms.topMargin, pms.rightMargin, pms.bottomMargin/2);
					}
					// Outside domobile, with the computer list as return target, wakeup starts by
					// the selected entry's certificate. Otherwise startWakeup is used, and unless
					// skipWakeupPswd is 1 the wakeup password screen opens with its reinit flag
					// set.
					wakeupBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (UIScreens.INTERNET_AVAILABLE) {
								ScreenParams p = (ScreenParams)getParams();
								if (!domobile && getNextScreen() == computerListScreen) {
									// This path needs a selected entry with a certificate. Without
									// one, startWakeupByCert is not called, and the error page
									// state comes from whatever getRetCode then reports.
									if (p.selectedItem != null && p.selectedItem.getCertificate() != null && p.webLogin.startWakeupByCert(
										p.selectedItem.getCertificate(), null)) {
										Log.d(Config.TAG, "Waking up...");
										wakingUp_page.setNextScreen(computerListScreen);
										mainAnimator.setDisplayedChild(wakingUp_page, 1);
									} else {
										// Failure codes map as on the wakeup password screen:
										// 2003, 2002, 2444 and 2001 to states 9 to 12, and
										// anything else to 8.
										if (p.webLogin.getRetCode() == 2003) {
											error_page.setNextScreen(computerListScreen);
											mainAnimator.setDisplayedChild(error_page, 9);
										} else if (p.webLogin.getRetCode() == 2002) {
											error_page.setNextScreen(computerListScreen);
											mainAnimator.setDisplayedChild(error_page, 10);
										} else if (p.webLogin.getRetCode() == 2444) {
											error_page.setNextScreen(computerListScreen);
											mainAnimator.setDisplayedChild(error_page, 11);
										} else if (p.webLogin.getRetCode() == 2001) {
											error_page.setNextScreen(computerListScreen);
											mainAnimator.setDisplayedChild(error_page, 12);
										} else {
											error_page.setNextScreen(computerListScreen);
											mainAnimator.setDisplayedChild(error_page, 8);
										}
									}
								} else {
									// A skipWakeupPswd of 1 wakes without a password and goes
									// straight to wakingUp_page in state 1.
									if (p.webLogin.startWakeup()) {
										if (p.webLogin.skipWakeupPswd == 1) {
											p.webLogin.doWakeupWithoutPassword();
											wakingUp_page.setNextScreen(getNextScreen());
											mainAnimator.setDisplayedChild(wakingUp_page, 1);
										} else {
											ctx.reinitWakeupPasswordScreen = true;
											wakeupPasswordScreen.setNextScreen(getNextScreen());
											mainAnimator.setDisplayedChild(wakeupPasswordScreen, 0);
											// The keyboard is opened only when no wakeup password
											// is saved, since a saved one is prefilled.
											if (ctx.prefs_wakeupPassword == null) {
												wakeupPasswordScreen.showKeyboard(true, pss);
											}
										}
									} else {
										// A failed startWakeup shows a toast and moves this page
										// to state 1.
										Toast.makeText(ctx, "Failed to wakeup", Toast.LENGTH_LONG).show();
										setViewState(1);
									}
								}
							} else {
								if (domobile) {
									mainAnimator.setDisplayedChildBack(getNextScreen(), 2);
								} else {
									if (getNextScreen() == Screen.findById(ctx, R.id.computerListScreen)) {
										getNextScreen().findViewById(R.id.logout_btn).performClick();
									} else {
										mainAnimator.setDisplayedChildBack(getNextScreen(), 3);
									}
								}
							}
						}
					});
					
					// Making the root view focusable and focusing it lets it receive key events,
					// including the back key handled through setBackListener.
					View view = getView();
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					setBackListener(view);
					view.requestFocus();
				}
				
				// Each call first restores the defaults: generic title, message and cross visible,
				// both buttons hidden. Each case then changes only what differs from these
				// defaults.
				@Override
				protected void onStateChanged(View container, int newState) {
					ScreenParams p = (ScreenParams)getParams();
					retryBtn.setVisibility(View.GONE);
					wakeupBtn.setVisibility(View.GONE);
					errorPageTitle.setText(R.string.hdr_error);
					message.setVisibility(View.VISIBLE);
					redCross.setVisibility(View.VISIBLE);
					String msg;
					String html = null;
					switch (newState) {
					case 0:
						// Without a computer name the message keeps whatever text it had, and only
						// the cross is hidden.
						if (p.computerName != null) {
							msg = ctx.getResources().getString(R.string.cannot_be_found_msg, p.computerName);
							message.setText(msg);
							redCross.setVisibility(View.VISIBLE);
						} else {
							redCross.setVisibility(View.GONE);
						}
						
						html = makeHtml(
							ctx.getResources().getString(R.string.page_common_cause_title),
							new String[] {
								ctx.getResources().getString(R.string.page_common_cause_descr)
							}
						);
						break;
					// States 1 and 5 show the same bad-locator text with the current locator, but
					// only state 1 sends the PROXY_CREDS_INVALID broadcast.
					case 1: //Bad locator
						redCross.setVisibility(View.GONE);
						html = makeHtml(
							"",
							false,
							new String[] {
								ctx.getResources().getString(R.string.page_bad_locator_descr1, p.webLogin.getLocator()),
								ctx.getResources().getString(R.string.page_bad_locator_descr2)
							}
						);
						// States 1, 2 and 13 broadcast PROXY_CREDS_INVALID through the context of
						// the view passed to onStateChanged.
						Intent intent = new Intent("PROXY_CREDS_INVALID");
						container.getContext().sendBroadcast(intent);
						break;
					case 2: //Cannot connect
						msg = ctx.getResources().getString(R.string.could_not_connect_to_server_at_url, p.webLogin.getLocator());
						message.setText(msg);
						redCross.setVisibility(View.VISIBLE);
						html = makeHtml(
							ctx.getResources().getString(R.string.page_common_causes_title),
							true,
							new String[] {
								ctx.getResources().getString(R.string.page_no_connection_descr1),
								ctx.getResources().getString(R.string.page_no_connection_descr2),
								ctx.getResources().getString(R.string.page_no_connection_descr3)
							}
						);
						intent = new Intent("PROXY_CREDS_INVALID");
						container.getContext().sendBroadcast(intent);
						break;
					case 3: //Access not granted
						message.setText("");
						html = makeHtml(
							"",
							new String[] {
								ctx.getResources().getString(R.string.page_not_granted_descr, p.computerName)
							}
						);
						redCross.setVisibility(View.GONE);
						break;
					case 4: //Wrong software version
						redCross.setVisibility(View.GONE);
						html = makeHtml(
							ctx.getResources().getString(R.string.page_common_cause_title),
							false,
							new String[] {
								ctx.getResources().getString(R.string.page_bad_software_version_descr1, p.computerName),
								ctx.getResources().getString(R.string.page_bad_software_version_descr2)
							}
					    );
						break;
					case 5: //Bad locator
						redCross.setVisibility(View.GONE);
						html = makeHtml(
							"",
							false,
							new String[] {
								ctx.getResources().getString(R.string.page_bad_locator_descr1, p.webLogin.getLocator()),
								ctx.getResources().getString(R.string.page_bad_locator_descr2)
							}
					    );
						break;
					case 6:
						// States 6 and 7 both show Retry and Wake up. They differ only in
						// wakeupEnabled and in the third listed cause.
						retryBtn.setVisibility(View.VISIBLE);
						wakeupBtn.setVisibility(View.VISIBLE);
						wakeupEnabled = true;
						if (p.computerName != null) {
							msg = ctx.getResources().getString(R.string.cannot_be_found_msg, p.computerName);
							message.setText(msg);
							redCross.setVisibility(View.VISIBLE);
						} else {
							redCross.setVisibility(View.GONE);
						}
						
						html = makeHtml(
							ctx.getResources().getString(R.string.page_common_causes_title),
							new String[] {
								ctx.getResources().getString(R.string.page_connection_failed_descr1),
								ctx.getResources().getString(R.string.page_connection_failed_descr2),
								ctx.getResources().getString(R.string.page_connection_failed_descr3)
							}
						);
						break;
					case 7:
						retryBtn.setVisibility(View.VISIBLE);
						wakeupBtn.setVisibility(View.VISIBLE);
						wakeupEnabled = false;
						if (p.computerName != null) {
							msg = ctx.getResources().getString(R.string.cannot_be_found_msg, p.computerName);
							message.setText(msg);
							redCross.setVisibility(View.VISIBLE);
						} else {
							redCross.setVisibility(View.GONE);
						}
						
						html = makeHtml(
							ctx.getResources().getString(R.string.page_common_causes_title),
							new String[] {
								ctx.getResources().getString(R.string.page_connection_failed_descr1),
								ctx.getResources().getString(R.string.page_connection_failed_descr2),
								ctx.getResources().getString(R.string.page_connection_failed_descr3a)
							}
						);
						break;
					// State 8 switches to the wakeup-error heading and hides both the message line
					// and the cross.
					case 8:
						errorPageTitle.setText(R.string.hdr_wakeup_error);
						message.setVisibility(View.GONE);
						redCross.setVisibility(View.GONE);
						html = makeHtml(
							ctx.getResources().getString(R.string.page_common_causes_title),
							new String[] {
								ctx.getResources().getString(R.string.page_wakeup_failed_descr1),
								ctx.getResources().getString(R.string.page_wakeup_failed_descr2)
							}
						);
						break;
					case 9: //Proxy issues
						html = makeHtml(
							ctx.getResources().getString(R.string.page_common_causes_title),
							true,
							new String[] {
								ctx.getResources().getString(R.string.page_wakeup_no_proxy_descr1),
								ctx.getResources().getString(R.string.page_wakeup_no_proxy_descr2)
							}
						);
						break;
					case 10:
						html = makeHtml(
							"",
							false,
							new String[] {
								ctx.getResources().getString(R.string.page_wakeup_not_allowed_descr1),
								ctx.getResources().getString(R.string.page_wakeup_not_allowed_descr2)
							}
						);
						break;
					case 11:
						html = makeHtml(
							"",
							false,
							new String[] {
								ctx.getResources().getString(R.string.page_wakeup_locked_descr1),
								ctx.getResources().getString(R.string.page_wakeup_locked_descr2)
							}
						);
						break;
					// State 12 uses the wakeup-error heading but leaves the message line visible
					// with its earlier text.
					case 12:
						errorPageTitle.setText(R.string.hdr_wakeup_error);
						html = makeHtml(
							"",
							false,
							new String[] {
								ctx.getResources().getString(R.string.page_wakeup_timeout_descr)
							}
						);
						break;
					case 13: //Cannot connect in certificate mode
						redCross.setVisibility(View.GONE);
						String errorDescr1 = ctx.getResources().getString(R.string.page_no_connection_descr2);
						String errorDescr2 = ctx.getResources().getString(R.string.page_bad_locator_descr3);
						String errorDescr3 = ctx.getResources().getString(R.string.err_no_certs_found);
						String errorDescr4 = ctx.getResources().getString(R.string.page_proxy_settings_invalid);
						html = makeHtml(
								ctx.getResources().getString(R.string.page_common_causes_title), true,
								new String[] { errorDescr1, errorDescr2, errorDescr3, errorDescr4 }
						);
						intent = new Intent("PROXY_CREDS_INVALID");
						container.getContext().sendBroadcast(intent);
						break;
					case 14:
						redCross.setVisibility(View.GONE);
						html = makeHtml(
							ctx.getResources().getString(R.string.page_invalid_client_mac_address_title),
							false,
							new String[] {
								ctx.getResources().getString(R.string.page_invalid_client_mac_address_descr1)
							}
						);
						break;
					}
					// The base URL makes relative references in the generated page resolve against
					// the app's HTML asset folder.
					wv.loadDataWithBaseURL("file:///android_asset/HTML", html, "text/html", "utf-8", null);
				}
				
				@Override
				protected boolean onBackKey() {
					mainAnimator.setDisplayedChildBack(getNextScreen(), 0);//TODO: Why 0?
					return true;
				}
				
				@Override
				protected void onDestroy() {
					// The WebView is destroyed with the screen to free its resources.
					if (wv != null) {
						wv.destroy();
					}
				}
			};
			
			/**
			 * Will show connection process 
			 */
			new AbstractScreen(screens, R.id.online_page, R.layout.online_page) {
				// Page shown once a computer is reachable. Connect either reopens the computer
				// list in state 1 for a matching entry, or reopens the next screen in state 1 and
				// reruns loginAction.
				TextView cancelBtn;
				TextView connectBtn;
				TextView computerName;
				TextView nickname;
				ViewAnimator message;
				View container;
				
				Screen computerListScreen;
				Screen loginScreen;
				
				@Override
				protected void onCreate(View container) {
					super.onCreate(container);
					
					// On tablets, the container height is the resource dimension times display
					// density, truncated to int and capped at the desktop height; for example, 400
					// at density 2.0 gives 800, which becomes 720 if desktopHeight is 720.
					if (UIScreens.isTablet) {
						this.container = findViewById(R.id.online_container);
						float scale = ctx.getResources().getDisplayMetrics().density;
						int height = (int)ctx.getResources().getDimension(R.dimen.view_height_extended);
						height *= scale;
						if (height > UIScreens.desktopHeight) {
							height = UIScreens.desktopHeight;
						}
						this.container.getLayoutParams().height = height;
					}
					computerListScreen = Screen.findById(ctx, R.id.computerListScreen);
					loginScreen = Screen.findById(ctx, R.id.loginScreen);

					message = (ViewAnimator)findViewById(R.id.computer_or_nick);
					computerName = (TextView)findViewById(R.id.computer_name);
					nickname = (TextView)findViewById(R.id.nickname);
					
					cancelBtn = (TextView)findViewById(R.id.cancel_btn);
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancel goes back to the computer list in state 2, or to any other
							// next screen in state 0.
							Screen nextScreen = getNextScreen();
							if (nextScreen == computerListScreen) {
								mainAnimator.setDisplayedChildBack(computerListScreen, 2);
							} else {
								mainAnimator.setDisplayedChildBack(nextScreen, 0);
							}
						}
					});
					
					connectBtn = (TextView)findViewById(R.id.connect_btn);
					connectBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (UIScreens.INTERNET_AVAILABLE) {
								ScreenParams p = (ScreenParams)getParams();
								Screen nextScreen = getNextScreen();
								// Outside domobile, for the computer list, Connect proceeds only
								// when selectedItem equals an entry of compList, and it returns
								// once the list exists whether or not one matched. In domobile, or
								// when returning to loginScreen, it opens the next screen in state
								// 1 and reruns loginAction.
								if (!domobile && nextScreen != loginScreen) {
									if (nextScreen == computerListScreen) {
										if (p.compList != null) {
											ComputerState state = null;
											for (ComputerState state_ : p.compList) {
												if (state_.equals(p.selectedItem)) {
													state = state_;
													break;
												}
											}
											if (state != null) {
												mainAnimator.setDisplayedChild(nextScreen, 1);
											}
											return;
										}
									}
								} else {
									mainAnimator.setDisplayedChild(nextScreen, 1);
									// Saved credentials replace the ones in ScreenParams only when
									// both are saved, so a half-saved pair keeps whatever
									// ScreenParams held.
									if (ctx.prefs_userName != null && ctx.prefs_password != null) {
										p.userName = ctx.prefs_userName;
										p.password = ctx.prefs_password;
									}
									if (p.loginAction != null) {
										p.loginAction.run();
									}
								}
							} else {
								if (domobile) {
									mainAnimator.setDisplayedChildBack(getNextScreen(), 2);
								} else {
									if (getNextScreen() == Screen.findById(ctx, R.id.computerListScreen)) {
										getNextScreen().findViewById(R.id.logout_btn).performClick();
									} else {
										mainAnimator.setDisplayedChildBack(getNextScreen(), 3);
									}
								}
							}
						}
					});
					
					View view = getView();
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					setBackListener(view);
					view.requestFocus();
				}
				
				@Override
				protected void onStateChanged(View container, int newState) {
					ScreenParams p = (ScreenParams)getParams();
					// Entering state 0 outside domobile sets the in-memory saved wakeup password
					// from ScreenParams, without writing prefs.
					if (!domobile) {
						if (newState == 0) {
							if (p.save_wakeupPassword) {
								ctx.prefs_wakeupPassword = p.wakeupPassword;
							} else {
								ctx.prefs_wakeupPassword = null;
							}					
						}
					}
					// State 0 shows the name on the computer-name line and state 1 on the nickname
					// line.
					switch (newState) {
					case 0:
						computerName.setText(p.computerName);
						message.setDisplayedChild(0);
						break;
					case 1:
						nickname.setText(p.computerName);
						message.setDisplayedChild(1);
						break;
					}
				}
				
				@Override
				protected boolean onBackKey() {
					mainAnimator.setDisplayedChildBack(getNextScreen(), 0);//TODO: Why 0?
					return true;
				}
			};

			// Lists certificate files in the external storage root and its external_sd folder as
			// single-choice rows. Install passes the chosen file to certPasswordScreen as a file
			// URI, with this screen as that screen's next screen.
			new AbstractScreen(screens, R.id.certInstallScreen, R.layout.cert_install_list) {
				Screen certManagerScreen;
				Screen certInstallScreen;
				Screen certPasswordScreen;
				RadioButton[] radioBtns;
				View[] radioItems;
				int radioSelected;
				ViewGroup radioGroup;
				TextView errorMsg;
				TextView installBtn;
				File[] certFiles;
				View container;

				@Override
				protected void onCreate(View container) {
					// Same tablet height rule as online_page.
					super.onCreate(container);
					if (UIScreens.isTablet) {
						this.container = findViewById(R.id.cert_install_list_container);
						float scale = ctx.getResources().getDisplayMetrics().density;
						int height = (int)ctx.getResources().getDimension(R.dimen.view_height_extended);
						height *= scale;
						if (height > UIScreens.desktopHeight) {
							height = UIScreens.desktopHeight;
						}
						this.container.getLayoutParams().height = height;
					}

					certManagerScreen = Screen.findById(ctx, R.id.certManagerScreen);
					certInstallScreen = Screen.findById(ctx, R.id.certInstallScreen);
					certPasswordScreen = Screen.findById(ctx, R.id.certPasswordScreen);

					// Close clears the pending certificate name and path before returning to the
					// manager.
					TextView closeBtn = (TextView)findViewById(R.id.close_btn);
					closeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenParams p = (ScreenParams)getParams();
							p.certName = null;
							p.certPath = null;
							mainAnimator.setDisplayedChildBack(certManagerScreen);
						}
					});

					installBtn = (TextView)findViewById(R.id.install_btn);
					installBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenParams p = (ScreenParams)getParams();
							// radioSelected indexes certFiles; onStateChanged rebuilds both
							// together and resets the index to 0. Install is enabled only when at
							// least one file is listed.
							p.certName = certFiles[radioSelected].getName();
							p.certPath = Uri.parse("file://" + certFiles[radioSelected].getAbsolutePath());
							p.certPassword = null;
							certPasswordScreen.setNextScreen(certInstallScreen);
							mainAnimator.setDisplayedChild(certPasswordScreen, 0);
						}
					});

					radioGroup = (ViewGroup)findViewById(R.id.radio_group);
					errorMsg = (TextView)findViewById(R.id.error_msg);
					View view = getView();
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					setBackListener(view);
					view.requestFocus();
				}

				@Override
				protected void onStateChanged(View container, int newState) {
					// Removes every row except the error message, walking down from
					// getChildCount(). That first index returns null from getChildAt and is
					// skipped, and walking downwards means removals do not shift the indexes still
					// to visit.
					for (int i = radioGroup.getChildCount(); i >= 0; i--) {
						View v = radioGroup.getChildAt(i);
						if (v != null) {
							if (v.getId() != R.id.error_msg) {
								radioGroup.removeViewAt(i);
							}
						}
					}
					// Starts empty, so unmounted storage leads to the error branch.
					certFiles = new File[0];
					final String SD_CARD = Environment.MEDIA_MOUNTED;
					final String SD_CARD_RO = Environment.MEDIA_MOUNTED_READ_ONLY;
					String state = Environment.getExternalStorageState();

					// Files are listed only when external storage is mounted, read-only included.
					if (SD_CARD.equals(state) || SD_CARD_RO.equals(state)) {
						File sdCard = Environment.getExternalStorageDirectory();
						certFiles = sdCard.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								// Extensions are matched case-insensitively against .pfx, .p12 and
								// .01f; for example, CERT.P12 is accepted.
								name = name.toLowerCase();
								if (name != null &&
									(name.endsWith(".pfx") || name.endsWith(".p12") || name.endsWith(".01f"))
								) {
									return true;
								}
								return false;
							}
						});

						// listFiles returns null when the external_sd folder does not exist or
						// cannot be read, and the check below then keeps only the root results.
						File externalSd = new File(sdCard, "/external_sd");
						File[] externalSdCertFiles = externalSd.listFiles(new FilenameFilter() {
							@Override
							public boolean accept(File dir, String name) {
								name = name.toLowerCase();
								if (name != null &&
									(name.endsWith(".pfx") || name.endsWith(".p12") || name.endsWith(".01f"))
								) {
									return true;
								}
								return false;
							}
						});

						// Root files come first, then external_sd files; for example, 2 and 3
						// files give 5 rows with the external ones at indexes 2 to 4.
						if (externalSdCertFiles != null && externalSdCertFiles.length > 0) {
							File[] allCertFiles = new File[certFiles.length + externalSdCertFiles.length];
							System.arraycopy(certFiles, 0, allCertFiles, 0, certFiles.length);
							System.arraycopy(externalSdCertFiles, 0, allCertFiles, certFiles.length, externalSdCertFiles.length);
							certFiles = allCertFiles;
						}
					}
					if (certFiles != null && certFiles.length > 0) {
						errorMsg.setVisibility(View.GONE);
						radioBtns = new RadioButton[certFiles.length];
						radioItems = new View[certFiles.length];
						LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						// The first file is preselected each time the list is built.
						radioSelected = 0;

						for (int i = 0; i < certFiles.length; i++) {
							String name = certFiles[i].getName();
							final View view = inflater.inflate(R.layout.complist_filter_row, null);
							TextView textView = (TextView)view.findViewById(R.id.text);
							textView.setSingleLine();
							textView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
							textView.setText(name);
							final RadioButton radioBtn = (RadioButton)view.findViewById(R.id.radio_btn);
							// The radio button itself is not clickable; taps on the row switch the
							// check and radioSelected.
							radioBtn.setClickable(false);
							setBackListener(radioBtn);
							
							final int j = i;
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									// Comparing the tapped row with the stored row makes a tap on
									// the selected row do nothing.
									if (radioItems[radioSelected] != v) {
										radioBtns[radioSelected].setChecked(false);
										radioBtns[j].setChecked(true);
										radioSelected = j;
									}
								}
							});
							
							radioBtns[i] = radioBtn;
							radioItems[i] = view;
							radioGroup.addView(view);
						}
						radioBtns[radioSelected].setChecked(true);
						installBtn.setEnabled(true);
					} else {
						errorMsg.setVisibility(View.VISIBLE);
						installBtn.setEnabled(false);
					}
				}

				@Override
				protected boolean onBackKey() {
					ScreenParams p = (ScreenParams)getParams();
					p.certName = null;
					p.certPath = null;
					mainAnimator.setDisplayedChildBack(certManagerScreen);
					return true;
				}
			};

			// Lists keystore certificates by alias, each row showing subject and issuer CN.
			// Continue stores the chosen CN as certName, sets the alias in KeystoreManager and
			// reruns loginAction.
			new AbstractScreen(screens, R.id.certSelectScreen, R.layout.cert_select_list) {
				Map<String,X509Certificate> certFiles;
				Map<String,RadioButton> radioBtns;
				Map<String,View> radioItems;
				String radioSelected;
				String commonNameSelected;
				ViewGroup radioGroup;
				TextView goBtn;
				TextView closeBtn;
				ViewAnimator message;
				View container;
				
				@Override
				protected void onCreate(View c) {
					super.onCreate(c);
					// Same tablet height rule as the other list screens.
					if (UIScreens.isTablet) {
						this.container = findViewById(R.id.cert_select_list_container);
						float scale = ctx.getResources().getDisplayMetrics().density;
						int height = (int)ctx.getResources().getDimension(R.dimen.view_height_extended);
						height *= scale;
						if (height > UIScreens.desktopHeight) {
							height = UIScreens.desktopHeight;
						}
						this.container.getLayoutParams().height = height;
					}
					message = (ViewAnimator)findViewById(R.id.message);
					
					// Close clears certificate name, path and the error flag, so the next visit
					// starts without the error message.
					closeBtn = (TextView)findViewById(R.id.close_btn);
					closeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenParams p = (ScreenParams)getParams();
							p.certName = null;
							p.certPath = null;
							p.isCertError = false;
							mainAnimator.setDisplayedChildBack(getNextScreen());
						}
					});

					goBtn = (TextView)findViewById(R.id.cert_continue_btn);
					goBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ScreenParams p = (ScreenParams)getParams();
							p.certName = commonNameSelected;
							p.certPath = null;
							Log.d(Config.TAG, "Click: " + radioSelected);
							mainAnimator.setDisplayedChild(getNextScreen(), getNextState());
							if (p.loginAction != null) {
								// The alias is set only when a loginAction exists, just before
								// that action reruns the login with it.
								KeystoreManager.getInstance().setCertAlias(radioSelected, ctx.getApplicationContext());
								p.loginAction.run();
							}
						}
					});

					radioGroup = (ViewGroup)findViewById(R.id.radio_group);

					View view = getView();
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					setBackListener(view);
					view.requestFocus();
				}

				@Override
				protected void onStateChanged(View container, int newState) {
					final ScreenParams p = (ScreenParams)getParams();
					// All rows are removed here, since this layout's radio group has no error
					// child to keep.
					radioGroup.removeAllViews();
					certFiles = new HashMap<String,X509Certificate>();
					// A null keystore counts as empty. A KeyStoreException is logged and keeps the
					// aliases already gathered.
					KeyStore ks = KeystoreManager.getInstance().readKeystore();
					if (ks != null) {
						Enumeration<String> aliases;
						try {
							aliases = ks.aliases();
							while (aliases.hasMoreElements()) {
								String alias = aliases.nextElement();
								X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
								certFiles.put(alias, cert);
							}
						} catch (KeyStoreException e) {
							Log.w(Config.TAG, e);
						}
					}

					// With no certificates, message page 2 shows and Continue is disabled.
					// Otherwise page 1 shows when isCertError is set and page 0 when it is not.
					if (certFiles.size() == 0) {
						message.setDisplayedChild(2);
						goBtn.setEnabled(false);
					} else {
						if (p.isCertError) {
							message.setDisplayedChild(1);
							goBtn.setEnabled(true);
						} else {
							message.setDisplayedChild(0);
							goBtn.setEnabled(true);
						}
					}
					if (certFiles.size() > 0) {
						radioBtns = new HashMap<String,RadioButton>();
						radioItems = new HashMap<String,View> ();
						LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						String firstRadio = null;
						// HashMap iteration has no defined order, so rows appear in no fixed
						// order. firstRadio ends as the previously selected alias if it is still
						// present, else as the first alias visited.
						for (final String alias : certFiles.keySet()) {
							if (firstRadio == null || alias.equals(radioSelected)) {
								firstRadio = alias;
							}
							Map<String,String> subjectParsed = KeystoreManager.parseSubjectDN(certFiles.get(alias));
							Map<String,String> issuerParsed = KeystoreManager.parseIssuerDN(certFiles.get(alias));
							// A subject or issuer without CN shows the text null on its line,
							// since string concatenation prints null references that way.
							String commonName = subjectParsed.get("CN") + "\n" + issuerParsed.get("CN");
							
							final View view = inflater.inflate(R.layout.complist_filter_row, null);
							TextView textView = (TextView)view.findViewById(R.id.text);
							textView.setText(commonName);
							final RadioButton radioBtn = (RadioButton)view.findViewById(R.id.radio_btn);
							radioBtn.setClickable(false);
							setBackListener(radioBtn);
							
							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									View selectedRow = radioItems.get(radioSelected);
									RadioButton selectedRadioBtn = radioBtns.get(radioSelected);
									if (selectedRow != v) {
										selectedRadioBtn.setChecked(false);
										radioBtns.get(alias).setChecked(true);
										radioSelected = alias;
									}
									// commonNameSelected changes only on a tap, including a tap on
									// the already selected row. Without a tap it keeps its earlier
									// value, which may be null, and Continue passes that as
									// certName.
									commonNameSelected = commonName;
								}
							});
							
							view.setClickable(true);
							radioBtns.put(alias, radioBtn);
							radioItems.put(alias, view );
							radioGroup.addView(view);
						}
						// Keeps the previous choice when its alias still exists, else moves to the
						// first alias visited.
						if (firstRadio != null && !firstRadio.equals(radioSelected)) {
							radioSelected = firstRadio;
						}
						radioBtns.get(radioSelected).setChecked(true);
					}
				}

				// Back clears the same fields as Close before leaving.
				@Override
				protected boolean onBackKey() {
					ScreenParams p = (ScreenParams)getParams();
					p.certName = null;
					p.certPath = null;
					p.isCertError = false;
					mainAnimator.setDisplayedChildBack(getNextScreen());
					return true;
				}
			};
			
			// Password prompt for installing the certificate at certPath. Success returns to the
			// manager and deletes a file-scheme source. Failure shows state 1.
			new AbstractScreen(screens, R.id.certPasswordScreen, R.layout.cert_password) {
				EditText password;
				TextView goBtn;
				TextView cancelBtn;
				ViewAnimator message;
				TextView textPleaseEnter;
				TextView[] textInputs;
				Screen certInstallScreen;
				Screen certManagerScreen;
				Screen loginScreen;
				@Override
				protected void onCreate(View container) {
					super.onCreate(container);
					loginScreen = Screen.findById(ctx, R.id.loginScreen);
					certManagerScreen = Screen.findById(ctx, R.id.certManagerScreen);
					certInstallScreen = Screen.findById(ctx, R.id.certInstallScreen);

					password = (EditText)findViewById(R.id.cert_password);
					password.setTypeface(Typeface.DEFAULT);
					
					password.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							s.toString().trim().length();
						}
					});
					
					message = (ViewAnimator)findViewById(R.id.message);
					textPleaseEnter = (TextView)findViewById(R.id.text_please_enter);
					goBtn = (TextView)findViewById(R.id.go_btn);
					goBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The password is read on the UI thread and captured, so the queued
							// job does not touch the view.
							final String certPassword = password.getText().toString();
							
							Runnable action = new Runnable() {
								public String toString() {
									return "certPasswordScreen.goBtn";
								}
								@Override
								public void run() {
									final ScreenParams p = (ScreenParams)getParams();
									// On failure, state 1 is posted to the UI thread and the
									// screen stays for another try.
									if (!KeystoreManager.getInstance().installCertificate(ctx, p.certPath, certPassword)) {
										ctx.runOnUiThread(new Runnable() {
											public void run() {
												setViewState(1);
											}
										});
									} else {
										mainAnimator.setDisplayedChild(certManagerScreen);
										if ("file".equals(p.certPath.getScheme())) {
											String path = p.certPath.getPath();
											boolean delResult = new File(path).delete();
											if (!delResult) {
												Log.w(Config.TAG, "Cannot delete file: '" + path + "' URI=" + p.certPath.toString());
											}
										}
									}
								}
							};
							setAction(action);
							notifyAction();
							showKeyboard(false, textInputs);
						}
					});
					
					cancelBtn = (TextView)findViewById(R.id.cancel_btn);
					cancelBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Cancel quits the whole flow when a certificate is being viewed from
							// the login screen, and otherwise returns to the manager.
							Runnable action = new Runnable() {
								public String toString() {
									return "certPasswordScreen.cancelBtn";
								}
								@Override
								public void run() {
									final ScreenParams p = (ScreenParams)getParams();
									if (p.isViewCert && getNextScreen() == loginScreen) {
										ctx.runOnUiThread(new Runnable() {
											public void run() {
												Log.d(Config.TAG, "*** Cancelled installing certificate, quitting...");
												quit();
											}
										});
									} else {
										mainAnimator.setDisplayedChildBack(certManagerScreen);
									}
								}
							};
							setAction(action);
							showKeyboard(false, textInputs);
							notifyAction();
						}
					});

					textInputs = new TextView[] { password };
				}
	
				protected void onStateChanged(View container, int newState) {
					// State 0 clears the field for a new entry and reopens the keyboard. State 1
					// keeps the typed text and switches to message page 1.
					switch (newState) {
					case 0:
						ScreenParams p = (ScreenParams)getParams();
						String msg = ctx.getResources().getString(R.string.please_enter_cert_password_msg, p.certName);
						textPleaseEnter.setText(msg);
						message.setDisplayedChild(0);
						password.setText("");
						showKeyboard(true, textInputs);
						break;
					case 1:
						message.setDisplayedChild(1);
						showKeyboard(true, textInputs);
						break;
					}
				}
				
				// Back quits when the return target is the login screen and otherwise returns to
				// the install list, unlike Cancel, which returns to the manager.
				@Override
				protected boolean onBackKey() {
					showKeyboard(false, textInputs);
					if (getNextScreen() == loginScreen) {
						ctx.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								quit();
							}
						});
					} else {
						mainAnimator.setDisplayedChildBack(certInstallScreen);
					}
					return true;
				}
			};

			// Lists installed certificates for selection and removal. Add opens the install list,
			// and Close or Back returns to loginScreen or quits in view mode.
			new AbstractScreen(screens, R.id.certManagerScreen, R.layout.cert_manager_list) {
				Screen loginScreen;
				Screen certManagerScreen;
				Screen certInstallScreen;
				Map<String,X509Certificate> certFiles;
				Map<String,RadioButton> radioBtns;
				Map<String,View> radioItems;
				String radioSelected = null;
				ViewGroup radioGroup;
				TextView errorMsg;
				TextView addBtn;
				Button removeBtn;
				View container;

				@Override
				protected void onCreate(View c) {
					super.onCreate(c);
					if (UIScreens.isTablet) {
						this.container = findViewById(R.id.cert_manager_list_container);
						float scale = ctx.getResources().getDisplayMetrics().density;
						int height = (int)ctx.getResources().getDimension(R.dimen.view_height_extended);
						height *= scale;
						if (height > UIScreens.desktopHeight) {
							height = UIScreens.desktopHeight;
						}
						this.container.getLayoutParams().height = height;
					}

					loginScreen = Screen.findById(ctx, R.id.loginScreen);
					certManagerScreen = Screen.findById(ctx, R.id.certManagerScreen);
					certInstallScreen = Screen.findById(ctx, R.id.certInstallScreen);

					TextView closeBtn = (TextView)findViewById(R.id.close_btn);
					closeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Runnable action = new Runnable() {
								public String toString() {
									return "certManagerScreen.closeBtn";
								}
								@Override
								public void run() {
									ScreenParams p = (ScreenParams)getParams();
									// In view mode, Close clears certPath and calls quit(true) on
									// the UI thread. Otherwise it clears name and path and returns
									// to loginScreen.
									if (p.isViewCert) {
										ctx.runOnUiThread(new Runnable() {
											public void run() {
												((ScreenParams)getParams()).certPath = null;
												quit(true);
											}
										});
									} else {
										p.certName = null;
										p.certPath = null;
										mainAnimator.setDisplayedChildBack(loginScreen);
									}
								}
							};
							setAction(action);
							notifyAction();
						}
					});

					addBtn = (TextView)findViewById(R.id.add_btn);
					// Add, run through the action queue, sets this screen's own next screen to
					// itself and shows the install list.
					addBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Runnable action = new Runnable() {
								public String toString() {
									return "certManagerScreen.addBtn";
								}
								@Override
								public void run() {
									setNextScreen(certManagerScreen);
									mainAnimator.setDisplayedChild(certInstallScreen);
								}
							};
							setAction(action);
							notifyAction();
						}
					});

					removeBtn = (Button)findViewById(R.id.remove_btn);
					removeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Remove asks for confirmation first. Only the confirm action queues
							// the deletion of the selected alias.
							final String fmt = ctx.getResources().getString(R.string.dlg_are_you_sure_delete_certificate);
							Runnable action = new Runnable() {
								@Override
								public void run() {
									Log.d(Config.TAG, "Deleting...");
									setAction(new Runnable() {
										public String toString() {
											return "certManagerScreen.removeBtn";
										}
										public void run() {
											KeystoreManager km = KeystoreManager.getInstance();
											// Whatever deleteCertificate returns, state 1 is
											// posted to rebuild the list.
											if (km.deleteCertificate(radioSelected)) {
												Log.d(Config.TAG, "Cannot remove certificate: " + radioSelected);
											}
											ctx.runOnUiThread(new Runnable() {
												public void run() {
													setViewState(1);
												}
											});
										}
									});
									notifyAction();
								}
							};
							makeConfirmationDialog(fmt, action).show();
						}
					});

					radioGroup = (ViewGroup)findViewById(R.id.radio_group);
					errorMsg = (TextView)findViewById(R.id.error_msg);
					View view = getView();
					view.setFocusable(true);
					view.setFocusableInTouchMode(true);
					setBackListener(view);
					view.requestFocus();
				}

				@Override
				protected void onStateChanged(View container, int newState) {
					// Same row clearing as the install list, keeping only the error message child.
					for (int i = radioGroup.getChildCount(); i >= 0; i--) {
						View v = radioGroup.getChildAt(i);
						if (v != null) {
							if (v.getId() != R.id.error_msg) {
								radioGroup.removeViewAt(i);
							}
						}
					}

					certFiles = new HashMap<String,X509Certificate>();
					KeyStore ks = KeystoreManager.getInstance().readKeystore();
					if (ks != null) {
						Enumeration<String> aliases;
						try {
							aliases = ks.aliases();
							while (aliases.hasMoreElements()) {
								String alias = aliases.nextElement();
								X509Certificate cert = (X509Certificate)ks.getCertificate(alias);
								certFiles.put(alias, cert);
							}
						} catch (KeyStoreException e) {
							Log.w(Config.TAG, e);
						}
					}
					// Rows are rebuilt as on the select screen, keeping the previous selection
					// when its alias survives a deletion and falling back to the first alias
					// visited otherwise.
					if (certFiles.size() > 0) {
						radioBtns = new HashMap<String,RadioButton>();
						radioItems = new HashMap<String,View> ();
						LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						String firstRadio = null;
						for (final String alias : certFiles.keySet()) {
							if (firstRadio == null || alias.equals(radioSelected)) {
								firstRadio = alias;
							}
							Map<String,String> subjectParsed = KeystoreManager.parseSubjectDN(certFiles.get(alias));
							Map<String,String> issuerParsed = KeystoreManager.parseIssuerDN(certFiles.get(alias));
							String commonName = subjectParsed.get("CN") + "\n" + issuerParsed.get("CN");

							final View view = inflater.inflate(R.layout.complist_filter_row, null);
							TextView textView = (TextView)view.findViewById(R.id.text);
							textView.setText(commonName);
							final RadioButton radioBtn = (RadioButton)view.findViewById(R.id.radio_btn);
							radioBtn.setClickable(false);
							setBackListener(radioBtn);

							view.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									View selectedRow = radioItems.get(radioSelected);
									RadioButton selectedRadioBtn = radioBtns.get(radioSelected);
									if (selectedRow != v) {
										selectedRadioBtn.setChecked(false);
										radioBtns.get(alias).setChecked(true);
										radioSelected = alias;
									}
								}
							});

							radioBtns.put(alias, radioBtn);
							radioItems.put(alias, view);
							radioGroup.addView(view);
						}
						if (firstRadio != null && !firstRadio.equals(radioSelected)) {
							radioSelected = firstRadio;
						}
						if (radioSelected != null) {
							radioBtns.get(radioSelected).setChecked(true);
						}
						errorMsg.setVisibility(View.GONE);
						// Remove is enabled only while at least one certificate is listed.
						removeBtn.setEnabled(true);
					} else {
						errorMsg.setVisibility(View.VISIBLE);
						removeBtn.setEnabled(false);
					}
				}

				// Back clears certificate name and path and returns to loginScreen, like Close
				// outside view mode.
				@Override
				protected boolean onBackKey() {
					ScreenParams p = (ScreenParams)getParams();
					p.certName = null;
					p.certPath = null;
					mainAnimator.setDisplayedChildBack(loginScreen);
					return true;
				}
			};

			// Shows saved values, each with a delete control. Deleting clears the value in memory
			// and in prefs and sets the reinit flag of the screen that displays it.
			new AbstractScreen(screens, R.id.fillinListScreen, R.layout.fillin_list) {
				// Bit flags: an item is shown when its infoType shares a bit with the current
				// login type, so BOTH_LOGINS, equal to 1 | 2, matches either type.
				final static int COMPUTER_LOGIN = 1;
				final static int ACCOUNT_LOGIN = 2;
				final static int BOTH_LOGINS = 3;

				String notAvailMsg;
				TextView[] textInputs;
				TextView closeBtn;
				SharedPreferences settings;
				// Text shown for the URL when the saved URL is empty rather than null.
				String auto = ctx.getResources().getString(R.string.fillin_auto);

				// Per-item strategy: getValue reads the saved value from the UIScreens fields, and
				// cleanValue nulls it, removes its prefs key and sets the matching reinit flag.
				abstract class SetValue {
					public abstract String getValue();
					public abstract void cleanValue();
				}

				// Binds one saved value to its row views, which stay null until onCreate inflates
				// the row.
				class FillIn {
					ViewGroup item;
					TextView itemValue;
					Button delBtn;
					ViewAnimator animator;
					String name;
					boolean isPassword;
					int infoType;
					SetValue sv;
	
					FillIn(int nameId, boolean isPassword, int infoType, SetValue sv) {
						this(ctx.getResources().getString(nameId), isPassword, infoType, sv);
					}
					FillIn(String name, boolean isPassword, int infoType, SetValue sv) {
						this.name = name;
						this.isPassword = isPassword;
						this.sv = sv;
						this.itemValue = null;
						this.animator = null;
						this.infoType = infoType;
						// Every constructor call sets the screen's settings field to the
						// activity's private preferences, the store the cleanValue methods remove
						// keys from.
						settings = ctx.getPreferences(Context.MODE_PRIVATE);
					}
					public String getValue() {
						if (sv != null) {
							return sv.getValue();
						}
						return null;
					}
					public void cleanValue() {
						if (sv != null) {
							sv.cleanValue();
						}
					}
				}
				// Order matters: onCreate nulls indexes 1 and 2 in domobile, which must stay the
				// account name and account password.
				FillIn fillinValues[] = new FillIn[] {
					new FillIn(R.string.fillin_url, false, BOTH_LOGINS, new SetValue() {
						@Override
						public String getValue() {
							// An empty saved URL displays the auto text; a null one stays null, so
							// the row shows as not available.
							return ctx.prefs_url != null && ctx.prefs_url.length() == 0 ? auto : ctx.prefs_url ;
						}
						@Override
						public void cleanValue() {
							ctx.prefs_url = null;
							ctx.prefs_cse = false;
							ctx.reinitLoginScreen = true;
							// commit writes synchronously. Clearing the URL also resets the CSE
							// flag and marks the login screen for reinitialisation.
							settings.edit().remove("prefs_url").remove("prefs_cse").commit();
						}
					}),
					new FillIn(R.string.fillin_account_name, false, ACCOUNT_LOGIN, new SetValue() {
						@Override
						public String getValue() {
							return ctx.prefs_accountName;
						}
						@Override
						public void cleanValue() {
							ctx.prefs_accountName = null;
							ctx.reinitLoginScreen = true;
							settings.edit().remove("prefs_accountName").commit();
						}
					}),
					new FillIn(R.string.fillin_account_password, true, ACCOUNT_LOGIN, new SetValue() {
						@Override
						public String getValue() {
							return ctx.prefs_accountPassword;
						}
						@Override
						public void cleanValue() {
							ctx.prefs_accountPassword = null;
							ctx.reinitLoginScreen = true;
							settings.edit().remove("prefs_accountPassword").commit();
						}
					}),
					new FillIn(R.string.fillin_computer_name, false, COMPUTER_LOGIN, new SetValue() {
						@Override
						public String getValue() {
							return ctx.prefs_computerName;
						}
						@Override
						public void cleanValue() {
							ctx.prefs_computerName = null;
							ctx.reinitLoginScreen = true;
							settings.edit().remove("prefs_computerName").commit();
						}
					}),
					new FillIn(R.string.fillin_user_name, false, COMPUTER_LOGIN, new SetValue() {
						@Override
						public String getValue() {
							return ctx.prefs_userName;
						}
						@Override
						public void cleanValue() {
							ctx.prefs_userName = null;
							ctx.reinitComploginScreen = true;
							settings.edit().remove("prefs_userName").commit();
						}
					}),
					new FillIn(R.string.fillin_user_password, true, COMPUTER_LOGIN, new SetValue() {
						@Override
						public String getValue() {
							return ctx.prefs_password;
						}
						@Override
						public void cleanValue() {
							ctx.prefs_password = null;
							ctx.reinitComploginScreen = true;
							settings.edit().remove("prefs_password").commit();
						}
					}),
					new FillIn(R.string.fillin_wakeup_password, true, COMPUTER_LOGIN, new SetValue() {
						@Override
						public String getValue() {
							return ctx.prefs_wakeupPassword;
						}
						@Override
						public void cleanValue() {
							ctx.prefs_wakeupPassword = null;
							ctx.reinitWakeupPasswordScreen = true;
							settings.edit().remove("prefs_wakeupPassword").commit();
						}
					}),
				};
				LinearLayout listLayout;
				View container;

				@Override
				protected void onCreate(View container) {
					super.onCreate(container);
					if (UIScreens.isTablet) {
						this.container = findViewById(R.id.fillin_list_container);
						float scale = ctx.getResources().getDisplayMetrics().density;
						int height = (int)ctx.getResources().getDimension(R.dimen.view_height_extended);
						height *= scale;
						if (height > UIScreens.desktopHeight) {
							height = UIScreens.desktopHeight;
						}
						this.container.getLayoutParams().height = height;
					}

					closeBtn = (TextView)findViewById(R.id.close_btn);
					closeBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showKeyboard(false, textInputs);
							mainAnimator.setDisplayedChild(getNextScreen(), 0, new FlipAnimation(1, true), new FlipAnimation(2, true));
						}
					});
					notAvailMsg = ctx.getResources().getString(R.string.fillin_not_available_msg);
					listLayout = (LinearLayout)findViewById(R.id.list);
					LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

					// domobile drops the account rows by nulling their slots, and every loop over
					// fillinValues skips null slots.
					if (domobile) {
						fillinValues[1] = null;// Account name
						fillinValues[2] = null;// Account password
					}

					// Each non-null entry gets an inflated row whose views are stored back into
					// the FillIn, so onStateChanged can update them without lookups.
					for (final FillIn f : fillinValues) {
						if (f != null) {
							final ViewGroup item = (ViewGroup)inflater.inflate(R.layout.fillin_list_item, listLayout, false);
							Button minusBtn = (Button)item.findViewById(R.id.minus_btn);
							Button minusRotatedBtn = (Button)item.findViewById(R.id.minus_btn_rotated);
							final Button delBtn = (Button)item.findViewById(R.id.del_btn);
							final ViewAnimator animator = (ViewAnimator)item.findViewById(R.id.animator);
							TextView itemName = (TextView)item.findViewById(R.id.item_name);
							final TextView itemValue = (TextView)item.findViewById(R.id.item_value);
							f.item = item;
							f.animator = animator;
							f.itemValue = itemValue;
							f.delBtn = delBtn;
							itemName.setText(f.name);
							
							minusBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showKeyboard(false, textInputs);
									// The delete button slides in from twice its text width plus
									// padding. The width is measured from the text because the
									// button is still GONE and has no laid-out width.
									String sDelBtn = delBtn.getText().toString();
									Paint paint = delBtn.getPaint();
									Rect rect = new Rect();
									paint.getTextBounds(sDelBtn, 0, sDelBtn.length(), rect);
									int wDelBtn = rect.width() + delBtn.getTotalPaddingLeft() + delBtn.getTotalPaddingRight();
									TranslateAnimation anim = new TranslateAnimation(wDelBtn*2, 0, 0, 0);
									anim.setDuration(200);
									anim.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
											delBtn.setVisibility(View.VISIBLE);
										}
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										@Override
										public void onAnimationEnd(Animation animation) {
										}
									});
									// setFillBefore applies the start offset before the first
									// frame, and the button becomes visible only in
									// onAnimationStart.
									anim.setFillBefore(true);
									delBtn.startAnimation(anim);
									TurnAnimation inAnim = new TurnAnimation(1, 90, 0);
									TurnAnimation outAnim = new TurnAnimation(2, 0, -90);
									animator.setInAnimation(inAnim);
									animator.setOutAnimation(outAnim);
									animator.setDisplayedChild(1);
								}
							});
							// The rotated minus reverses the reveal: the delete button slides out
							// over 400 ms and is hidden when the animation ends, while the row
							// turns back to page 0.
							minusRotatedBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showKeyboard(false, textInputs);
									TranslateAnimation anim = new TranslateAnimation(0, delBtn.getWidth()*2, 0, 0);
									anim.setDuration(400);
									anim.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
										}
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										@Override
										public void onAnimationEnd(Animation animation) {
											delBtn.setVisibility(View.GONE);
										}
									});
									delBtn.startAnimation(anim);
									TurnAnimation inAnim = new TurnAnimation(1, -90, 0);
									TurnAnimation outAnim = new TurnAnimation(2, 0, 90);
									animator.setInAnimation(inAnim);
									animator.setOutAnimation(outAnim);
									animator.setDisplayedChild(0);
								}
							});
							// Delete slides the button out, shows page 2 with the not available
							// text and clears the stored value through its SetValue.
							delBtn.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									showKeyboard(false, textInputs);
									TranslateAnimation anim = new TranslateAnimation(0, delBtn.getWidth()*2, 0, 0);
									anim.setDuration(400);
									anim.setAnimationListener(new Animation.AnimationListener() {
										@Override
										public void onAnimationStart(Animation animation) {
										}
										@Override
										public void onAnimationRepeat(Animation animation) {
										}
										@Override
										public void onAnimationEnd(Animation animation) {
											delBtn.setVisibility(View.GONE);
										}
									});
									delBtn.startAnimation(anim);
									animator.setDisplayedChild(2);
									itemValue.setText(notAvailMsg);
									f.cleanValue();
								}
							});
							listLayout.addView(item);
							delBtn.setVisibility(View.GONE);
							
						}
					}
					// container here is the onCreate parameter, which shadows the tablet field;
					// requestLayout makes it measure the added rows.
					container.requestLayout();
					// This screen has no text inputs. An empty array still gives the showKeyboard
					// calls an array to take.
					textInputs = new TextView[0];
				}
				
				@Override
				protected void onStateChanged(View container, int newState) {
					ScreenParams p = (ScreenParams)getParams();
					// loginType is 2 for account logins and 1 otherwise; for example, a computer
					// login shows the URL row (3 & 1 = 1) and the computer rows but hides the
					// account rows (2 & 1 = 0).
					int loginType = p.accountLogin ? ACCOUNT_LOGIN : COMPUTER_LOGIN;
					for(FillIn f : fillinValues) {
						if (f != null) {
							if (loginType == 0 || (f.infoType & loginType) != 0) {
								f.item.setVisibility(View.VISIBLE);
								String v = f.getValue();
								if (v != null) {
									if (f.isPassword) {
										char[] chars = new char[12];//Passwords are always masked with 12 symbols, not the real length
										Arrays.fill(chars, '*');
										f.itemValue.setText(String.valueOf(chars));
									} else {
										f.itemValue.setText(v);
									}
									// A row with a value goes back to page 0 with delete hidden. A
									// row without one shows page 2 with the not available text.
									f.animator.setDisplayedChild(0);
									f.delBtn.setVisibility(View.GONE);
								} else {
									f.itemValue.setText(notAvailMsg);
									f.animator.setDisplayedChild(2);
								}
							} else {
								f.item.setVisibility(View.GONE);
							}
						}
					}
				}
				
				// Back flips back to the next screen in state 0, like Close.
				@Override
				protected boolean onBackKey() {
					showKeyboard(false, textInputs);
					mainAnimator.setDisplayedChild(getNextScreen(), 0, new FlipAnimation(1, true), new FlipAnimation(2, true));
					return true;
				}
			};


			// Locator URL entry. Go rewrites the address to https and checks it in the background.
			// On success it saves the URL and the CSE flag and reruns loginAction; a failed check
			// shows error page state 2, which returns here.
			new AbstractScreen(screens, R.id.inputUrlScreen, R.layout.inputurl_screen) {
				Screen loginScreen;//Parent
				Screen error_page;
				
				final Screen inputUrlScreen = this;
				
				EditText url;
				TextView goBtn;
				TextView doneBtn;
				ViewAnimator message;
				TextView textPleaseEnter;
				ProgressBar progressBar;
				
				TextView[] textInputs;
				
				@Override
				protected void onCreate(View container) {
					super.onCreate(container);
					
					loginScreen = Screen.findById(ctx, R.id.loginScreen);
					error_page = Screen.findById(ctx, R.id.error_page);
					
					url = (EditText)findViewById(R.id.url);
					if(!domobile) {
						url.setHint("https://locator.example/");
					}
					
					// A saved URL prefills the field before the watcher is attached, so
					// onStateChanged sets Go's state.
					if (ctx.prefs_url != null) {
						url.setText(ctx.prefs_url);
					}
					// Input is capped at 255 characters.
					url.setFilters(new InputFilter[] {new InputFilter.LengthFilter(255)});
					
					url.addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						}
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {
						}
						@Override
						public void afterTextChanged(Editable s) {
							int len = s.toString().trim().length();
							// Outside domobile, Go stays enabled on empty text because checkUrl
							// then substitutes the default locator.
							goBtn.setEnabled(!domobile || len > 0);
						}
					});
					
					message = (ViewAnimator)findViewById(R.id.message);
					textPleaseEnter = (TextView)findViewById(R.id.text_please_enter);
					
					doneBtn = (TextView)findViewById(R.id.done_btn);
					// Done discards the saved URL and CSE flag in memory and in WebLogin, then
					// leaves without a state.
					doneBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							ctx.prefs_url = null;
							ctx.prefs_cse = false;
							WebLogin.setCse(ctx.prefs_cse);
							mainAnimator.setDisplayedChildBack(getNextScreen());
							showKeyboard(false, textInputs);
						}
					});
					
					goBtn = (TextView)findViewById(R.id.go_btn);
					goBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if (UIScreens.INTERNET_AVAILABLE) {
								checkUrl(true);
								showKeyboard(false, textInputs);
							} else {
								// Without network, the URL and CSE are cleared as Done does, and
								// the next screen opens in state 2 for domobile or state 3
								// otherwise.
								ctx.prefs_url = null;
								ctx.prefs_cse = false;
								WebLogin.setCse(ctx.prefs_cse);
								if (domobile) {
									mainAnimator.setDisplayedChildBack(getNextScreen(), 2);
								} else {
									mainAnimator.setDisplayedChildBack(getNextScreen(), 3);
								}
								showKeyboard(false, textInputs);
							}
						}
					});
					
					progressBar = (ProgressBar)findViewById(R.id.login_text_progress);

					textInputs = new TextView[] { url };
				}
				
				// States: 0 prompts, 1 shows message page 1 with input still allowed, 2 is busy
				// while the locator is checked.
				@Override
				protected void onStateChanged(View container, int newState) {
					String msg;
					ScreenParams p = (ScreenParams)getParams();
					switch (newState) {
					case 0:
						msg = ctx.getResources().getString(R.string.please_enter_url_msg);
						textPleaseEnter.setText(msg);
						message.setDisplayedChild(0);
						showKeyboard(true, textInputs);
						int len0 = url.getText().toString().trim().length();
						goBtn.setEnabled(!domobile || len0 > 0);
						doneBtn.setEnabled(true);
						break;
					case 1:
						message.setDisplayedChild(1);
						int len1 = url.getText().toString().trim().length();
						goBtn.setEnabled(!domobile || len1 > 0);
						doneBtn.setEnabled(true);
						showKeyboard(true, textInputs);
						break;
					case 2:
						message.setDisplayedChild(2);
						goBtn.setEnabled(false);
						doneBtn.setEnabled(false);
						progressBar.setIndeterminate(true);
						showKeyboard(false, textInputs);
						break;
					}
				}
				
				@Override
				protected boolean onBackKey() {
					showKeyboard(false, textInputs);
					mainAnimator.setDisplayedChildBack(getNextScreen());
					return true;
				}
				
				// Queues the locator check, enters busy state 2 and starts the queue. With
				// goPressed false, a success shows loginScreen in state 0 instead of running
				// loginAction.
				private void checkUrl(final boolean goPressed) {
					Runnable action = new Runnable() {
						public String toString() {
							return "inputUrlScreen.goBtn";
						}
						@Override
						public void run() {
							ScreenParams p = (ScreenParams)getParams();
							String loc = url.getText().toString().trim();
							// An empty field on Go falls back to the default locator string.
							if (goPressed && loc.length() == 0) {
								loc = "https://locator.example/";
							}
							int index = loc.indexOf("://");
							loc = "https://" + (index != -1 ? loc.substring(index + "://".length()) : loc);
							RetBoolean cse = new RetBoolean(false);
							// checkLocator fills cse. The flag, the URL and the saved setting are
							// updated only when the check succeeds.
							if (p.webLogin.checkLocator(loc, cse)) {
								if (cse.isTrue()) {
									ctx.prefs_cse = true;
								} else {
									ctx.prefs_cse = false;
								}
								WebLogin.setCse(ctx.prefs_cse);
								p.url = loc;
								ctx.prefs_url = p.url;
								ctx.saveSetting(ctx.prefs_url, true);
								// Only Go runs loginAction, posted to the UI thread. It is used
								// without a null check, so Go relies on a login screen having
								// stored one.
								if (!goPressed) {
									mainAnimator.setDisplayedChild(loginScreen, 0);
								} else {
									ctx.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											((ScreenParams)getParams()).loginAction.run();
										}
									});
								}
							} else {
								error_page.setNextScreen(inputUrlScreen, 0);
								mainAnimator.setDisplayedChild(error_page, 2);
							}
						}
					};
					setAction(action);
					setViewState(2);
					notifyAction();
				}
				
			};
			
		}
	}

	
	/**
	 * Base class for screens.
	 * 
	 */
	abstract static class AbstractScreen extends Screen {
		/**
		 * Base for the screens above: keeps the UIScreens context and its MainAnimator and copies
		 * Config.domobile once per instance.
		 */
		protected final UIScreens ctx;
		protected final MainAnimator mainAnimator;
		protected final boolean cseEnabled = true;
		/**
		 * The screens test this per-instance copy rather than Config directly.
		 */
		protected boolean domobile = Config.domobile;
		
		public AbstractScreen(UIScreens ctx, int id, int layoutId) {
			super(ctx, id, layoutId);
			this.ctx = ctx;
			this.mainAnimator = ctx.mainAnimator;
		}
	}

	/**
	 * AbstractScreen subclass for automatic login screen.
	 */
	static abstract class AbstractLoginScreen extends AbstractScreen {
		/**
		 * Base for screens that run the find-computer and login sequence; onCreate resolves the
		 * sibling screens that connectToComputer routes to.
		 */
		protected Screen loginScreen;
		protected Screen comploginScreen;
		protected Screen computerListScreen;
		protected Screen error_page;
		protected Screen certSelectScreen;
		protected Screen googleAuthScreen;

		protected boolean firstConnectToAccount = true;
		
		/**
		 * Read by connectToComputer but never set in this class. The login branch calls
		 * isCancelled on it without a null check, so a subclass must assign it first.
		 */
		protected CancelCmd cancelCmd;
		
		public AbstractLoginScreen(UIScreens ctx, int id, int layoutId) {
			super(ctx, id, layoutId);
		}
		
		/**
		 * Subclasses that call super.onCreate get the sibling screens set before their own setup.
		 */
		@Override
		protected void onCreate(View container) {
			super.onCreate(container);
			computerListScreen = Screen.findById(ctx, R.id.computerListScreen);
			error_page = Screen.findById(ctx, R.id.error_page);
			loginScreen = Screen.findById(ctx, R.id.loginScreen);
			comploginScreen = Screen.findById(ctx, R.id.comploginScreen);
			certSelectScreen = Screen.findById(ctx, R.id.certSelectScreen);
			googleAuthScreen = Screen.findById(ctx, R.id.googleAuthScreen);
		}
		
		@Override
		protected void onEnterEnd() {
		}
		
		/**
		 * Controls connection process. 
		 * 
		 * @param retScreen next screen.
		 * @param retState state of the next screen.
		 * @param context current context.
		 */
		protected void connectToComputer(final Screen retScreen, final int retState, final UIScreens context) {
			// Finds the computer unless skipFindComp is set, then logs in with the credentials in
			// ScreenParams or sends the user to the login form, authenticator screen or an error
			// page. On a failed search it also stores a loginAction that retries after 3 seconds,
			// which Retry and Connect later run.
			final ScreenParams p = (ScreenParams)getParams();
			// One-element array so the loginAction runnable can update it. Once checkWakeup has
			// returned true, later failures show error state 6 without asking again.
			final boolean[] wakeupFlag = new boolean[] { false };
			// cse stays null unless CSE is enabled in prefs, so findComputer reports the CSE flag
			// only in that mode.
			RetBoolean cse = null;
			if (ctx.prefs_cse) {
				cse = new RetBoolean(false);
			}
			WebLogin.setPremium(true);
			// skipFindComp lets a retry that already found the computer go straight to login. It
			// is reset at once, so it applies to one call.
			if (p.skipFindComp || p.webLogin.findComputer(p.url, p.computerName, cse, cancelCmd, context)) {
					// Once found, the computer login screen is flagged to refill its fields the
					// next time its state changes.
					ctx.reinitComploginScreen = true;
					p.skipFindComp = false;
					if (p.save_computerName) {
						ctx.prefs_computerName = p.computerName;
						ctx.saveSetting(ctx.prefs_computerName, true);
					} else {
						ctx.prefs_computerName = null;
						ctx.saveSetting(ctx.prefs_computerName, false);
					}
					ctx.prefs_saveComputerName = p.save_computerName;
					ctx.saveSettingB("prefs_saveComputerName", ctx.prefs_saveComputerName);
					
					// With WebLogin.ignoreRememberPassword set, the password is dropped everywhere
					// and saving is turned off, which sends the credentials check below to
					// newState 1.
					if (WebLogin.ignoreRememberPassword) {
						p.password = null;
						ctx.prefs_password = null;
						ctx.prefs_savePassword = false;
						p.save_password = false;
						ctx.saveSettingB("prefs_savePassword", false);
					}
				
					int newState = 0;
					// newState 0 means logged in, and 1 means the user must enter credentials,
					// either because one is missing or because doLogin failed without a cancel. A
					// cancelled login logs out and returns with no screen change.
					if (p.userName == null || p.password == null) {
						newState = 1;//TODO: constant!
					} else {
						Log.e("dbg1", "111");
						p.wasGoogleAuthPassed = false;
						if (!p.webLogin.doLogin(p.userName, p.password, cancelCmd)) {
							if (cancelCmd.isCancelled()) {
								p.webLogin.logout();
								return;
							} else {						
								newState = 1;//TODO: constant!
							}
						} else {
							newState = 0;//TODO: constant!
						}
					}
					// Before the form opens, ScreenParams is refilled from prefs, so it shows
					// saved values rather than the rejected ones. The form opens in state 2 for
					// code 1003, state 0 for code 0 and state 1 for anything else.
					if (newState != 0) {
						p.userName = ctx.prefs_userName;
						p.password = ctx.prefs_password;
						p.wakeupPassword = ctx.prefs_wakeupPassword;
						comploginScreen.setNextScreen(retScreen, retState);
						if (p.webLogin.getRetCode() == 1003) {
							mainAnimator.setDisplayedChild(comploginScreen, 2);//TODO: constant?
						} else if (p.webLogin.getRetCode() == 0) {
							mainAnimator.setDisplayedChild(comploginScreen, 0);
						} else {
							mainAnimator.setDisplayedChild(comploginScreen, 1);
						}

					} else {
						// Same authenticator hand-off as the computer login screen, returning to
						// retScreen in state 0.
						if (!p.wasGoogleAuthPassed && p.webLogin.isGoogleAuthRequired()) {
							setAction(() -> {
								googleAuthScreen.setNextScreen(retScreen, 0);
								mainAnimator.setDisplayedChild(googleAuthScreen, 0);
							});

							ctx.runOnUiThread(() -> {
								notifyAction();
							});
						} else {
							ctx.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									quit();
								}
							});
						}
					}
			} else {
				// A cancelled search or an expired session logs out and returns without a screen
				// change or a new loginAction. isExpired is cleared, so it counts once.
				if (cancelCmd != null && cancelCmd.isCancelled() || p.isExpired) {
					if (p.isExpired) {
						p.isExpired = false;
					}
					if (p.webLogin != null) {
						p.webLogin.logout();
					}
					return;
				}
				// loginAction queues a retry that waits, searches again and, if found, logs in
				// with saved credentials through a recursive connectToComputer, or opens the
				// computer login form in state 0.
				p.loginAction = new Runnable() {
					@Override
					public void run() {
						setAction(new Runnable() {
							@Override
							public String toString() {
								return "in loginScreen.loginAction";
							}
							@Override
							public void run() {
								final ScreenParams p_ = (ScreenParams)getParams();
								try {
									// The retry waits 3 seconds before searching again. An
									// interrupt only cuts the wait short and is logged.
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									Log.w(Config.TAG, e);
								}
								RetBoolean cse_ = null;
								if (ctx.prefs_cse) {
									cse_ = new RetBoolean(false);
								}
								// isCertError is cleared before each retry search and set again
								// only on the certificate branch.
								p_.isCertError = false;
								if (p_.webLogin.findComputer(p_.url, p_.computerName, cse_, cancelCmd, context)) {
									if (ctx.prefs_userName != null && ctx.prefs_password != null) {
										p_.userName = ctx.prefs_userName;
										p_.password = ctx.prefs_password;
										// When no wakeup password is in play, the recursive call
										// skips the search that just succeeded.
										if (p_.wakeupPassword == null) {
											p_.skipFindComp = true;
										}
										connectToComputer(retScreen, retState, ctx);
									} else {
										comploginScreen.setNextScreen(retScreen, retState);
										ctx.reinitComploginScreen = true;
										// Outside domobile, the found computer name goes only into
										// the in-memory prefs field, without saveSetting.
										if (!domobile) {
											if (p_.save_computerName) {
												ctx.prefs_computerName = p_.computerName;
											}
										}
										mainAnimator.setDisplayedChild(comploginScreen, 0);
									}
								} else if (cancelCmd == null || !cancelCmd.isCancelled()) {
									// Retry failures route like the first attempt below, except
									// that code 1 or a CSE result goes to certificate selection
									// with isCertError set. A code -1 has no branch of its own
									// here and falls through to the wakeup check.
									if (p_.webLogin.getRetCode() == 4) {
										//Bad locator
										error_page.setNextScreen(retScreen, retState);
										mainAnimator.setDisplayedChild(error_page, 1);
									} else if (p_.webLogin.getRetCode() == 5) {
										//Wrong software version
										error_page.setNextScreen(retScreen, retState);
										mainAnimator.setDisplayedChild(error_page, 4);
									} else if (p_.webLogin.getRetCode() == 2) {
										//Cannot connect
										error_page.setNextScreen(retScreen, retState);
										mainAnimator.setDisplayedChild(error_page, 2);
									} else if (ctx.prefs_cse && cse_.isTrue() || p_.webLogin.getRetCode() == 1) {
										//Cannot connect in certificate authentication mode
										p_.isCertError = true;
										certSelectScreen.setNextScreen(retScreen, retState);
										mainAnimator.setDisplayedChild(certSelectScreen, 0);
									} else if (p_.webLogin.getRetCode() == 4123){
										//Cannot connect in wakeup mode
										error_page.setNextScreen(retScreen, retState);
										mainAnimator.setDisplayedChild(error_page, 7);
									} else if (p_.webLogin.getRetCode() == 4005) {
										//Invalid client MAC address
										error_page.setNextScreen(retScreen, retState);
										mainAnimator.setDisplayedChild(error_page, 14);
									} else if (p_.webLogin.getRetCode() == 7) {
										//Cannot connect in certificate authentication mode
										error_page.setNextScreen(retScreen, retState);
										mainAnimator.setDisplayedChild(error_page, 13);							
									} else {
										// checkWakeup is asked only until it first returns true.
										// After that, failures go to error state 6, which shows
										// Retry and Wake up.
										if (!wakeupFlag[0]) {
											wakeupFlag[0] = p_.webLogin.checkWakeup();
										}
										if(wakeupFlag[0]) {
											error_page.setNextScreen(retScreen, retState);
											mainAnimator.setDisplayedChild(error_page, 6);
										} else {
											error_page.setNextScreen(retScreen, retState);
											mainAnimator.setDisplayedChild(error_page, 0);
										}
									}
								}
							}
						}
						);
						notifyAction();
					}
				};
				// First-attempt failures route by return code: 4, 7, 5 and 2 to error states 1,
				// 13, 4 and 2; a CSE locator to certificate choice; 4123 and 4005 to states 7 and
				// 14; -1 back to loginScreen; anything else to state 6 if the computer can be
				// woken, else to state 0.
				if (p.webLogin.getRetCode() == 4) {
					//Bad locator
					error_page.setNextScreen(retScreen, retState);
					mainAnimator.setDisplayedChild(error_page, 1);
				} else if (p.webLogin.getRetCode() == 7) {
					//Cannot connect in certificate authentication mode
					error_page.setNextScreen(retScreen, retState);
					mainAnimator.setDisplayedChild(error_page, 13);
				} else if (p.webLogin.getRetCode() == 5) {
					//Wrong software version
					error_page.setNextScreen(retScreen, retState);
					mainAnimator.setDisplayedChild(error_page, 4);
				} else if (p.webLogin.getRetCode() == 2) {
					//Cannot connect
					error_page.setNextScreen(retScreen, retState);
					mainAnimator.setDisplayedChild(error_page, 2);
				} else if (ctx.prefs_cse && cse.isTrue()) {
					// With exactly one certificate, its alias is chosen automatically, loginScreen
					// opens in state 1 and loginAction runs on the UI thread. With any other
					// count, or if the size cannot be read, the user picks in certSelectScreen
					// without the error message; for example, two certificates open the selection
					// list.
					p.isCertError = false;
					KeyStore ks = KeystoreManager.getInstance().readKeystore();
					try {
						if (ks != null && ks.size() == 1) {
							mainAnimator.setDisplayedChild(loginScreen, 1);
							Enumeration<String> aliases = ks.aliases();
							String alias = aliases.nextElement();
							KeystoreManager.getInstance().setCertAlias(alias, ctx.getApplicationContext());
							ctx.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((ScreenParams)getParams()).loginAction.run();
								}
							});
							return;
						}
					} catch (KeyStoreException e) {
						Log.d(Config.TAG, e.toString());
					}
					certSelectScreen.setNextScreen(retScreen, retState);
					mainAnimator.setDisplayedChild(certSelectScreen, 0);
				} else if (p.webLogin.getRetCode() == 4123){
					//Cannot connect in wakeup mode
					error_page.setNextScreen(retScreen, retState);
					mainAnimator.setDisplayedChild(error_page, 7);
				} else if (p.webLogin.getRetCode() == 4005) {
					//Invalid client MAC address
					error_page.setNextScreen(retScreen, retState);
					mainAnimator.setDisplayedChild(error_page, 14);
				} else if (p.webLogin.getRetCode() == -1) {
					// Code -1 shows loginScreen through the one-argument setDisplayedChild, with
					// no error page.
					mainAnimator.setDisplayedChild(loginScreen);
				} else {
					// The same cached wakeup check as in the retry path decides between error
					// state 6 and state 0.
					if (!wakeupFlag[0]) {
						wakeupFlag[0] = p.webLogin.checkWakeup();
					}
					if(wakeupFlag[0]) {
						error_page.setNextScreen(retScreen, retState);
						mainAnimator.setDisplayedChild(error_page, 6);
					} else {
						error_page.setNextScreen(retScreen, retState);
						mainAnimator.setDisplayedChild(error_page, 0);
					}
				}
			}
		}
	}

}
