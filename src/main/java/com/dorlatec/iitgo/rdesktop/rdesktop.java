/*
 * Starts UIScreens for a result straight from onCreate, passing it a RemoteAH of its
 * ActivityHolder, a PendingIntent that restarts through BackgroundActivity, and the account
 * extras. A RetState with a connection leads to startSession, which builds render and GLView,
 * starts the SessionManager keep-alive and runs runSession on ActivityHolder's worker thread.
 * Keys, toolbar buttons and OptionsActivity results reach render only once vc is set. Back, a
 * refused login, render failing to start and the end of runSession all call
 * ActivityHolder.finishApplication, which comes back to finishApplication here to tear down and
 * possibly relaunch.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;
import com.dorlatec.iitgo.vstream.SOCK_CHANNEL;

import java.io.IOException;
import java.net.URL;

/**
 * The launcher and the remote-session activity. It runs UIScreens for the login, then joins the
 * session classes (render, GLView, comctrl through render, SessionManager, Options) around the
 * connection UIScreens hands back, and restarts through BackgroundActivity when the session ends.
 */
public class rdesktop extends Activity {

	/** First id of the MessageBox dialog range. */
	public static final int MESSAGE_DIALOG = 1000;
	/**
	 * Copied from UIScreens.isTablet each time a session starts.
	 */
	static boolean isTablet;
	public static volatile boolean IS_DIRECT;
	/**
	 * Set by credsReceiver; only values 1 and 2 copy proxy host, port and credentials into
	 * SOCK_CHANNEL.
	 */
	public static volatile int proxyStatus;

	ActivityHolder activityHolder;
	Options options;
	ConnectionInfo connectionInfo;
	URL codeBase;
	/**
	 * These start as the display size in pixels; RDesktopFrame.onSizeChanged then replaces them
	 * with the frame's real size.
	 */
	int desktopWidth, desktopHeight;
	float desktopDensity;
	Handler mainHandler;
	RDesktopFrame frame;
	ToolbarToggleButton zoomButton;
	ToolbarToggleButton rightMouseButton;

	/**
	 * Null until startSession creates it. Every key, button and options path checks it, and most
	 * of them also check vc.rfb.
	 */
	private render vc;
	private GLView glView;
	private SessionManager sessionManager;
	/**
	 * Taken from the launching intent, then replaced by UIScreens' result, so a later restart
	 * passes on the newest account.
	 */
	private Parcelable saveAccount, accountSettings;
	private final RestartHelper restartHelper = new RestartHelper();
	/**
	 * Set once, so any later call returns at once. It is volatile because the callers run on
	 * several threads.
	 */
	private volatile boolean finishingApplication = false;

	/** Debug hook of the session classes; does nothing in this build. */
	public static void printStack() {
	}

	/** A MessageBox may be shown while the application is not finishing. */
	static boolean checkDialog(ActivityHolder ctx, int dialogId) {
		return !ctx.isFinished();
	}

	/** Proxy and client certificate chosen on the login side (sent by UIScreens.onPause). */
	private final BroadcastReceiver credsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reads as 0 when the broadcast has no proxyStatus.
			proxyStatus = intent.getIntExtra("proxyStatus", 0);
			// For any other status the SOCK_CHANNEL proxy fields keep whatever values they already
			// had.
			if (proxyStatus == 1 || proxyStatus == 2) {
				SOCK_CHANNEL.proxyHost = intent.getStringExtra("phost");
				SOCK_CHANNEL.proxyPort = intent.getIntExtra("pport", 0);
				SOCK_CHANNEL.proxyUsername = intent.getStringExtra("pusername");
				SOCK_CHANNEL.proxyPassword = intent.getStringExtra("ppassword");
			}
			// Applied on every broadcast, so a missing csAlias extra passes null.
			SessionManager.KeystoreManager.getInstance().setCertAlias(intent.getStringExtra("csAlias"), context);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created on the UI thread that runs onCreate; GLView later posts its cursor views through
		// it.
		mainHandler = new Handler();
		activityHolder = new ActivityHolder(this);
		options = new Options(activityHolder);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		desktopDensity = dm.density;
		desktopWidth = dm.widthPixels;
		desktopHeight = dm.heightPixels;

		// Must come before setContentView, or Android rejects the window feature request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.rdesktop);
		frame = findViewById(R.id.frame);
		// Both toggles start from the current Options flags.
		zoomButton = new ToolbarToggleButton(findViewById(R.id.zoom_btn), android.R.attr.state_checked, options.fitMode);
		rightMouseButton = new ToolbarToggleButton(findViewById(R.id.right_mouse_btn), android.R.attr.state_checked, options.rightMouse);
		// Asks render for the mode opposite to fitMode: zoom while fit is on, fit otherwise.
		// Before a session it does nothing.
		findViewById(R.id.zoom_btn).setOnClickListener(v -> {
			if (vc != null)
				vc.reinit(options.fitMode ? render.RenderMode.MODE_ZOOM : render.RenderMode.MODE_FIT);
		});
		findViewById(R.id.right_mouse_btn).setOnClickListener(v -> {
			options.rightMouse = !options.rightMouse;
			rightMouseButton.setState(options.rightMouse);
		});
		findViewById(R.id.keyboard_btn).setOnClickListener(v -> toggleKeyboard());
		findViewById(R.id.options_btn).setOnClickListener(v -> {
			// Cleared again when OptionsActivity's result comes back in onActivityResult.
			options.currentSubactivity = OptionsActivity.REQUEST_CODE;
			startActivityForResult(new Intent(this, OptionsActivity.class), OptionsActivity.REQUEST_CODE);
		});

		// Unregistered in onDestroy.
		registerReceiver(credsReceiver, new IntentFilter("CREDS_N_CERTS"));

		// Both are null when the launching intent does not carry these extras.
		saveAccount = getIntent().getParcelableExtra("com.dorlatec.saveAccount");
		accountSettings = getIntent().getParcelableExtra("com.dorlatec.accountSettings");
		Intent ui = new Intent(this, UIScreens.class);
		ui.putExtra(ActivityHolder.PREF_ACTIVITY_HOLDER, (Parcelable) new RemoteAH(activityHolder));
		// FLAG_IMMUTABLE keeps UIScreens from changing the intent. FLAG_UPDATE_CURRENT replaces
		// the extras of any existing PendingIntent with this request code, so the restart carries
		// the account passed now.
		ui.putExtra("com.dorlatec.restartIntent", PendingIntent.getActivity(this, BackgroundActivity.REQUEST_CODE,
				backgroundIntent(), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
		ui.putExtra("com.dorlatec.saveAccount", saveAccount);
		ui.putExtra("com.dorlatec.accountSettings", accountSettings);
		startActivityForResult(ui, UIScreens.REQUEST_CODE);
	}

	/** The restart request for BackgroundActivity, carrying this process's helper and the account. */
	private Intent backgroundIntent() {
		Intent i = new Intent(this, BackgroundActivity.class);
		i.putExtra(RestartHelper.PREF_RESTART_HELPER, restartHelper);
		i.putExtra("com.dorlatec.saveAccount", saveAccount);
		i.putExtra("com.dorlatec.accountSettings", accountSettings);
		return i;
	}

	/** Reads the session options from the preferences OptionsActivity edits. */
	private void loadOptions() {
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		// Sound is forced off while OptionsActivity's checkbox is disabled (-1), whatever the
		// saved preference says.
		options.soundEnabled = OptionsActivity.soundCheckboxEnabled != -1 && p.getBoolean("sound", false);
		// A value of 8 sets eightBitColors and 16 sets sixteenBitColors; any other value leaves
		// both false. A stored string that is not a number makes parseInt throw.
		int colors = OptionsActivity.readIntPreference(p, "colors", 16);
		options.eightBitColors = colors == 8;
		options.sixteenBitColors = colors == 16;
		options.useJpegCompression = p.getBoolean("jpeg", true);
		options.selectedMonitor = OptionsActivity.readIntPreference(p, "monitor", 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == UIScreens.REQUEST_CODE) {
			// A cancel, no data, or no retState extra all end up in finishApplication below.
			RetState retState = resultCode == RESULT_OK && data != null ? data.getParcelableExtra("com.dorlatec.retState") : null;
			if (retState == null || retState.connectionInfo == null) {
				activityHolder.finishApplication();
				return;
			}
			// data is known to be non-null here, since retState was read from it.
			saveAccount = data.getParcelableExtra("com.dorlatec.saveAccount");
			accountSettings = data.getParcelableExtra("com.dorlatec.accountSettings");
			options.hw_keyboard = retState.hwkeyboardPresent;
			startSession(retState.connectionInfo);
		} else if (requestCode == OptionsActivity.REQUEST_CODE) {
			options.currentSubactivity = 0;
			// Runs whatever the result code is, so preference edits are applied even when the
			// screen is cancelled.
			applyOptions();
			if (resultCode == RESULT_OK && data != null && data.hasExtra("com.dorlatec.SendKey"))
				sendKey(data.getIntExtra("com.dorlatec.SendKey", -1));
		}
	}

	/** Builds the desktop view and starts the connection on the worker thread, plus the watchdog. */
	private void startSession(ConnectionInfo ci) {
		connectionInfo = ci;
		isTablet = UIScreens.isTablet;
		try {
			// A malformed baseUrl raises MalformedURLException, which is an IOException. That
			// leaves codeBase null and skips the SessionManager below.
			codeBase = new URL(ci.baseUrl);
		} catch (IOException e) {
			codeBase = null;
		}
		SessionManager.WebLogin.ctx = getApplicationContext();
		SessionManager.WebLogin webLogin = SessionManager.WebLogin.createFromAccountState(this, saveAccount);
		OptionsActivity.webLogin = webLogin;
		// Re-enables the sound checkbox for the new session before loadOptions reads the sound
		// preference.
		OptionsActivity.soundCheckboxEnabled = 0;
		loadOptions();
		try {
			vc = new render(this);
		} catch (IOException e) {
			Log.w(Config.TAG, e);
			activityHolder.finishApplication();
			return;
		}
		glView = new GLView(this, vc);
		View cursorShapeView = findViewById(R.id.cursor_shape_view);
		cursorShapeView.setTag(findViewById(R.id.cursor_shape_container));
		glView.setCursorView(mainHandler, findViewById(R.id.cursor_view), findViewById(R.id.host_cursor_view),
				cursorShapeView, findViewById(R.id.bubble_view));
		// render and GLView refer to each other: GLView gets vc in its constructor, and vc.glView
		// is set here.
		vc.glView = glView;
		// Index 0 puts GLView behind the frame's other children, so the toolbar and cursor views
		// are drawn over it.
		frame.addView(glView, 0, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		glView.setCursorShape();
		frame.requestFocus();

		if (codeBase != null) {
			try {
				// sessionTimeout is in seconds, and 0 or less means one minute: 300 gives 300000
				// ms, and 0 gives 60000 ms.
				long period = ci.sessionTimeout > 0 ? ci.sessionTimeout * 1000L : 60000L;
				// Resolved against codeBase one directory up, so a base path of /a/b/c gives
				// /a/html/sessalive.php.
				sessionManager = new SessionManager(new URL(codeBase, "../html/sessalive.php").toString(), period,
						activityHolder, webLogin, getApplicationContext());
				sessionManager.start();
			} catch (IOException e) {
				// A failed keep-alive is only logged; the session still starts.
				Log.w(Config.TAG, e);
			}
		}
		activityHolder.startWorkerThread(this::runSession);
	}

	/** The session on the worker thread: connect, initialise, then process the protocol until it ends. */
	private void runSession() {
		try {
			// Blocks on the network on the worker thread. Any result other than 0 skips the
			// protocol and goes straight to finishApplication in finally.
			int r = vc.connectAndAuthenticate(this, connectionInfo.username, connectionInfo.passwordParam, false);
			if (r == 0) {
				vc.doProtocolInitialisation();
				vc.init();
				// The callback runs from inside the protocol loop: it marks the holder connected
				// with the host's feature mask and logged in, then starts sound if it is enabled.
				vc.processNormalProtocol(() -> {
					activityHolder.setConnected(vc.rfb.featuresMask);
					activityHolder.setLoggedIn();
					if (options.soundEnabled)
						options.enableSound(true);
				});
			}
		} catch (InterruptedException e) {
			// An interrupt ends the session quietly, with no message box.
			Log.d(Config.TAG, "session interrupted");
		} catch (Exception e) {
			Log.w(Config.TAG, e);
			// Errors are shown only before the connection is up and while the app is not
			// finishing; later errors just end the session.
			if (!activityHolder.isConnected() && !activityHolder.isFinished()) {
				try {
					// String.valueOf turns a null exception message into the text "null". The
					// dialog's wait can be interrupted, which is only logged.
					MessageBox.showMessageDialog(MessageBox.MB_OK, String.valueOf(e.getMessage()), activityHolder);
				} catch (InterruptedException ie) {
					Log.d(Config.TAG, "message interrupted");
				}
			}
		} finally {
			// Reached on success, failure and interrupt alike, so every end of runSession finishes
			// the application.
			activityHolder.finishApplication();
		}
	}

	/** Re-reads the options after OptionsActivity and applies what changed to the running session. */
	private void applyOptions() {
		// The old values are kept before loadOptions overwrites them, so only settings that
		// changed are pushed to the session.
		boolean sound = options.soundEnabled, eight = options.eightBitColors, sixteen = options.sixteenBitColors;
		boolean jpeg = options.useJpegCompression;
		int monitor = options.selectedMonitor;
		loadOptions();
		// Before a session is connected, only the Options fields are updated.
		if (vc == null || vc.rfb == null)
			return;
		if (sound != options.soundEnabled)
			options.enableSound(options.soundEnabled);
		if (eight != options.eightBitColors || sixteen != options.sixteenBitColors || jpeg != options.useJpegCompression) {
			// The format change is not run here on the UI thread. It is stored under
			// changeFormatSync, and a second change made before it runs replaces the first.
			synchronized (options.changeFormatSync) {
				options.changeFormatAction = () -> {
					try {
						vc.setPixelFormat();
					} catch (IOException e) {
						Log.w(Config.TAG, e);
					}
					vc.setEncodings();
				};
			}
		}
		if (monitor != options.selectedMonitor)
			options.setMonitor(vc, options.selectedMonitor);
	}

	/** Sends the key chosen in the options list: OptionsActivity.specKeys first, then F1..F12. */
	private void sendKey(int index) {
		// The default -1 from the result, or the lack of a session, sends nothing.
		if (index < 0 || vc == null || vc.rfb == null)
			return;
		int n = OptionsActivity.specKeys.length;
		// specKeys must not have more labels than specKeyCodes has codes. Indices past the labels
		// map to consecutive F keys: with n = 7, index 7 gives F1 and index 18 gives F12.
		int code = index < n ? OptionsActivity.specKeyCodes[index] : KeyEvent.KEYCODE_F1 + index - n;
		if (code == 0xFFFF) { // Ctrl-Alt-Del
			int meta = vc.rfb.metaState;
			// Ctrl and Alt are forced into the meta state for a single down event, and the earlier
			// state is restored afterwards; no up event is sent for this code.
			vc.rfb.metaState = meta | comctrl.KEY_MOD_LEFT_CTRL | comctrl.KEY_MOD_LEFT_ALT;
			vc.processLocalKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			// rfb is checked again before the restore.
			if (vc.rfb != null)
				vc.rfb.metaState = meta;
			return;
		}
		vc.processLocalKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		vc.processLocalKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
	}

	private void toggleKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// keyboardState is kept only here. The frame gets focus first because showSoftInput
		// targets it, and it reports itself as a text editor.
		if (options.keyboardState == render.KBD_STATE_OFF) {
			frame.requestFocus();
			imm.showSoftInput(frame, 0);
			options.keyboardState = render.KBD_STATE_BUILTIN;
		} else {
			imm.hideSoftInputFromWindow(frame.getWindowToken(), 0);
			options.keyboardState = render.KBD_STATE_OFF;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Every key except Back goes to the host and is consumed once a session exists; Back falls
		// through to the default handling and reaches onBackPressed.
		if (vc != null && keyCode != KeyEvent.KEYCODE_BACK) {
			vc.processLocalKeyEvent(event);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (vc != null && keyCode != KeyEvent.KEYCODE_BACK) {
			vc.processLocalKeyEvent(event);
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

	/** Back disconnects the session. */
	@Override
	public void onBackPressed() {
		activityHolder.finishApplication();
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		if (args == null)
			return null;
		DialogHolder holder;
		// The holder is looked up by dialog id under the list's own lock.
		synchronized (activityHolder.dialogList) {
			holder = activityHolder.dialogList.get(id);
		}
		// Anything other than a MessageBoxHolder, including no holder at all, builds no dialog.
		if (!(holder instanceof MessageBoxHolder))
			return null;
		return MessageBox.buildMessageBox(args.getInt("type"), args.getString("message"), (MessageBoxHolder) holder, this);
	}

	/** Returns whether the permission is held; if not, asks for it without waiting for the answer. */
	boolean requestPermission(String permission) {
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		// Posted to the UI thread because callers may run off it; the answer arrives in
		// onRequestPermissionsResult.
		runOnUiThread(() -> requestPermissions(new String[] {permission}, UIScreens.IITGO_PERMISSION_REQUEST_FOR));
		return false;
	}

	/** The microphone starts once the user allows it (RecordThread ended while the request was on screen). */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first permission's result is checked.
		if (requestCode == UIScreens.IITGO_PERMISSION_REQUEST_FOR && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED && options.soundEnabled)
			options.enableSound(true);
	}

	boolean isFinishingApplication() {
		return finishingApplication;
	}

	/**
	 * Called by ActivityHolder while it holds its lock, often off the UI thread: ends the session on
	 * a thread of its own, then finishes, restarting through BackgroundActivity after a session.
	 */
	void finishApplication() {
		if (finishingApplication)
			return;
		finishingApplication = true;
		// A restart happens only after a session was started and when the activity is not already
		// finishing. For example, Back after connecting restarts, but the call from onDestroy
		// after finish() does not.
		final boolean restart = connectionInfo != null && !isFinishing();
		// The blocking teardown runs on a new thread, since this may be called on the UI thread
		// while ActivityHolder holds its lock. It stops the worker first, then the keep-alive, the
		// sound and the connection.
		new Thread(() -> {
			activityHolder.stopWorkerThread();
			if (sessionManager != null)
				sessionManager.interrupt();
			options.disconnectSound();
			// vc is read once into a local so both checks and the close use the same object.
			render v = vc;
			if (v != null && v.rfb != null)
				v.rfb.close();
			// BackgroundActivity is started before finish, on the UI thread.
			runOnUiThread(() -> {
				if (restart)
					startActivity(backgroundIntent());
				finish();
			});
		}).start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		activityHolder.setInBackground(false);
		// glView is null until a session starts.
		if (glView != null)
			glView.onResume();
		options.resumeSound();
	}

	@Override
	protected void onPause() {
		super.onPause();
		activityHolder.setInBackground(true);
		if (glView != null)
			glView.onPause();
		options.pauseSound();
	}

	@Override
	protected void onDestroy() {
		// Ends the session when the activity is finishing by any route; the finishingApplication
		// guard makes a repeat call do nothing.
		if (isFinishing())
			activityHolder.finishApplication();
		unregisterReceiver(credsReceiver);
		// setPackage limits the broadcast to this app's own receivers.
		sendBroadcast(new Intent("RDESKTOP_DESTROYED").setPackage(getPackageName()));
		activityHolder.clearActivity();
		super.onDestroy();
	}

	/** The desktop area: render installs its touch handling here, and the soft keyboard types into it. */
	public static class RDesktopFrame extends RelativeLayout {

		public RDesktopFrame(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onCheckIsTextEditor() {
			// Returning true lets the soft keyboard attach to the frame.
			return true;
		}

		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
			// Each key from the input method goes to render, and it is reported as handled even
			// before a session exists.
			return new RDInputConnection(this, (v, keyCode, event) -> {
				rdesktop a = (rdesktop) getContext();
				if (a.vc != null)
					a.vc.processLocalKeyEvent(event);
				return true;
			});
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			rdesktop a = (rdesktop) getContext();
			// Zero sizes are ignored, so the desktop never gets a width or height of 0.
			if (w <= 0 || h <= 0)
				return;
			a.desktopWidth = w;
			a.desktopHeight = h;
			// render is reinitialised for the new frame size once it exists.
			if (a.vc != null)
				a.vc.reinit(render.RenderMode.MODE_NONE);
		}
	}
}
