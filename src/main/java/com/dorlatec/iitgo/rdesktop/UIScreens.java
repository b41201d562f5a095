/*
 * Runs the login and computer-list flow as an Android activity and hands the outcome back to its
 * caller through setResult and an optional SubactivityHelper. onCreate fills static flags for
 * hardware acceleration, connectivity and device size, registers four broadcast receivers that
 * write proxy and network state into the "proxy_credentials_file" preferences, builds the screens
 * through MainAnimator and then starts a worker thread. That thread's run() picks the flow: an
 * account restore, a certificate install or a plain login. It drives mainAnimator.perform and sets
 * the result. onPause writes the login fields back to the activity preferences and broadcasts
 * proxy and certificate data, while onStop and onDestroy end the activity through finishActivity.
 * ProgressMsg lets the worker thread show and dismiss managed dialogs by posting to mainHandler,
 * and onCreateDialog builds each dialog from the bundle ProgressMsg prepares.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.dorlatec.iitgo.R;
import com.dorlatec.iitgo.util.ConnectionInfo;

import java.io.File;

public class UIScreens extends Activity implements Destroyable, Runnable
{
	/**
	 * Source of ProgressMsg dialog ids, starting at 1; it is incremented under a lock on
	 * UIScreens.class so that concurrent ProgressMsg constructions get distinct ids.
	 */
	private static int dialogSeqNo = 1;
	/**
	 * Taken from the Class object's hash code, so its value can differ from one process run to the
	 * next.
	 */
	public static final int REQUEST_CODE = UIScreens.class.hashCode();
	public static float scaleFactor = 1;
	public ScreenBackgroundDrawable background;
	public static final int IITGO_PERMISSION_REQUEST_FOR = 0x22B;
	/**
	 * Copied into the RetState that run() returns when a connection has been established.
	 */
	static boolean hwkeyboardPresent;
	public static boolean hide_background;
	/**
	 * These four names match the intent extras that run() reads, although run() writes the same
	 * literal strings directly rather than using these constants.
	 */
	public static final String PREF_SUBACTIVITY_HELPER = "com.dorlatec.subactivityHelper";
	public static final String PREF_ACCOUNT_SETTINGS = "com.dorlatec.accountSettings";
	public static final String PREF_CERTIFICATE_TO_INSTALL = "com.dorlatec.certificateToInstall";
	public static final String PREF_CERTPASS_MARSHMALLOW = "com.dorlatec.iitgo.certPassword";

	/**
	 * Defaults to true until onCreate recomputes it from SDK_INT.
	 */
	static boolean isOSLessKitkat = true;
	public static boolean isMarshmallowPlus;
	public static boolean isPortrait;
	/**
	 * Display size in pixels, set in onCreate and refreshed in onConfigurationChanged; isPortrait
	 * is derived as width < height, so a square display counts as landscape.
	 */
	public static int desktopWidth;
	public static int desktopHeight;
	@SuppressWarnings("deprecation")
	public boolean isOrientationPortrait() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;
		return width < height;
	}
	/**
	 * Set in onCreate from ConnectivityManager and updated by networkStatusReceiver;
	 * setInternetLable and run() read it to pick the login panel or to log out.
	 */
	public static boolean INTERNET_AVAILABLE = true;
	/**
	 * PROXY_SAVED is reset to false by the proxy receivers before each call to resolveProxyDialog.
	 */
	public static boolean PROXY_OKPRESS_NOINPUT = false;
	public static boolean PROXY_SAVED = false;
	public static boolean PROXY_DIALOG_SHOWING = false;
	
	MainAnimator mainAnimator = null;
	/**
	 * The prefs_ fields are loaded from getPreferences in onCreate and written back in onPause, so
	 * a new field here needs both a read and a write to persist.
	 */
	String prefs_accountName;
	String prefs_accountPassword;
	String prefs_computerName;
	String prefs_url;
	boolean prefs_cse;
	
	String prefs_userName;
	String prefs_password;
	String prefs_wakeupPassword;
	/**
	 * Holds one of the LoginType constants, with UNKNOWN (0) used when nothing has been stored.
	 */
	int prefs_loginType = LoginType.UNKNOWN;
	boolean prefs_saveComputerName;
	boolean prefs_saveAccountName;
	boolean prefs_saveAccountPassword;
	boolean prefs_saveUsername;
	boolean prefs_savePassword;
	boolean prefs_saveWakeupPassword;
	
	boolean prefs_savecomplist_userName;
	boolean prefs_savecomplist_password;
	boolean prefs_savecomplist_wakeupPassword;
    
	boolean reinitLoginScreen = false;
	boolean reinitComploginScreen = false;
	boolean reinitWakeupPasswordScreen = false;
	
	String prefs_server_session_id;
	String prefs_session_id_locator;
	
	/**
	 * Set to true by run() once the flow has finished; while it stays false, onStop finishes the
	 * activity.
	 */
	boolean userExit = false;
	/**
	 * Set at the start of onDestroy and reported by isDestroyed.
	 */
	private boolean destroyed = false;

	/**
	 * Integer codes stored under "prefs_loginType".
	 */
	static class LoginType {
		public static final int BY_COMPUTER_NAME = 2;
		public static final int BY_ACCOUNT 		= 1;
		public static final int UNKNOWN 			= 0;
	}
	
	/**
	 * On "NOPROXY_INTERNET" it stores the PROXY_STATUS extra as proxy_status (-1 when the extra is
	 * absent), clears PROXY_SAVED and asks the background's layout listener to re-evaluate the
	 * proxy dialog.
	 */
	BroadcastReceiver reachabilityReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) { 			
			SharedPreferences prefs = context.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);	
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putInt("proxy_status", intent.getIntExtra("PROXY_STATUS", -1));
			prefsEd.commit();					
			PROXY_SAVED = false;
			background.getLayoutListener().resolveProxyDialog();
		}
	};
	
	/**
	 * On "NETWORK_STATUS" it persists the INTERNET_AVAILABLE extra (true when absent), mirrors it
	 * in the static flag and switches the login screen panel to match.
	 */
	BroadcastReceiver networkStatusReceiver = new BroadcastReceiver() {
		@Override 
		public void onReceive(Context context, Intent intent) { 			
			SharedPreferences prefs = context.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);	
			SharedPreferences.Editor prefsEd = prefs.edit();
			prefsEd.putBoolean("internet_available", intent.getBooleanExtra("INTERNET_AVAILABLE", true));
			prefsEd.commit();		
			INTERNET_AVAILABLE = intent.getBooleanExtra("INTERNET_AVAILABLE", true);
			setInternetLable();
		}
	};

	/**
	 * Acts only when the stored proxy_status is 1, meaning a status written earlier by
	 * reachabilityReceiver; any other value, including the -1 default, leaves the proxy dialog
	 * untouched.
	 */
	BroadcastReceiver proxyCredsInvalidReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences prefs = context.getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEd = prefs.edit();
			int proxyStatus = prefs.getInt("proxy_status", -1);
			//handle receiver only if proxy status is 1
			if(proxyStatus == 1) {
				prefsEd.commit();
				PROXY_SAVED = false;
				background.getLayoutListener().resolveProxyDialog();
			}
		}
	};

	/**
	 * On "RDESKTOP_DESTROYED" it has the layout listener clear the stored proxy preferences.
	 */
	BroadcastReceiver rdesktopDestroyedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.v("zzz", "cleaning.....");
			background.getLayoutListener().cleanProxyPrefs();
		}
	};

	/**
	 * Creates the MainAnimator first, then runs the project-specific screen creator named in
	 * Config, followed by the creator returned for null, with both building screens against this
	 * activity.
	 */
	private void createUI() {
		mainAnimator = new MainAnimator(this);

		ScreenCreator.getCreator(Config.projectScreensCreator).createScreens(this);
		ScreenCreator.getCreator(null).createScreens(this);
	}
	
	/**
	 * Called at the end of onDestroy, after the worker thread has left run().
	 */
	public void recycle() {
		Screen.recycleScreens(this);
	}
	
	@Override
	public boolean isDestroyed()
	{
		return destroyed;
	}
	
	/**
	 * Created in onCreate on the main thread, so the Runnables that ProgressMsg posts to it,
	 * including showDialog, run on the UI thread.
	 */
	Handler mainHandler;
	
	private static final boolean cseEnabled = true;
	private static boolean domobile = false;	//initialized from UIScreens.onCreate()
	static boolean isTablet;
	static boolean isSmallTablet;
	
	static {
		
		// The native libraries load when the class is initialized, before any instance method
		// runs.
		System.loadLibrary("mpg123");
		System.loadLibrary("iit-jni");
	}

	/**
	 * Selects which child of the login screen is shown: 0 when online; when offline, 2 on domobile
	 * builds and 3 otherwise.
	 */
	void setInternetLable() {
	       final Screen loginScreen = Screen.findById(this, R.id.loginScreen);

			if(INTERNET_AVAILABLE){
				mainAnimator.setDisplayedChild(loginScreen, 0);
			} else {
				if(domobile)
					mainAnimator.setDisplayedChild(loginScreen, 2);
				else
					mainAnimator.setDisplayedChild(loginScreen, 3);
			}
	}

	@Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        final SharedPreferences appPrefs = UIScreens.this.getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor appPrefsEd = appPrefs.edit();
        
        boolean isOnActivityStartPref;
        boolean isOnResumePref;
        // The first launch, with no stored key, enables acceleration on KitKat (API 19) or later
        // and stores true, or stores false below that. Later launches apply the flag only when the
        // stored value is true. For example, a first run on API 18 stores false, so later runs
        // never set the flag.
        if(!appPrefs.contains("use_hardware_acceleration")) {
        	isOnActivityStartPref = true;
        	isOnResumePref = true;
            Log.e("hardware_accel", "=== first time");
        } else {
        	isOnResumePref = appPrefs.getBoolean("use_hardware_acceleration", true);
            Log.e("hardware_accel", "=== not first time");
        	isOnActivityStartPref = false;
        }
        if(isOnActivityStartPref) {
        	// Build.VERSION.SDK is the SDK level as a string, so it is parsed before the
        	// comparison.
        	if (Integer.valueOf(android.os.Build.VERSION.SDK) >= Build.VERSION_CODES.KITKAT ) {
                Log.e("hardware_accel", " >= 19");
        		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        		appPrefsEd.putBoolean("use_hardware_acceleration", true);
        		appPrefsEd.commit();
        	}
        	else {
        		appPrefsEd.putBoolean("use_hardware_acceleration", false);
        		appPrefsEd.commit();
        	}
	    }
        else if(isOnResumePref) {
        	Log.e("hardware_accel", "=== setting to hardware acceleration");
        	getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

    	// domobile also sets the defaults of the save-username, save-password and
    	// save-wakeup-password flags and the offline panel chosen by setInternetLable.
    	domobile = getResources().getBoolean(R.bool.domobile);
    	Config.domobile = domobile;

		Config.TAG = getResources().getString(R.string.TAG);
		Config.useJapaneseKeybar = getResources().getBoolean(R.bool.useJapaneseKeybar);

		// A null active network counts as offline; otherwise a network that is either available or
		// connected counts as online, and the result is mirrored into proxy_credentials_file.
		final NetworkInfo networkInfo = ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    	
    	SharedPreferences prefs = getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);
    	SharedPreferences.Editor prefsEd = prefs.edit();
		if (networkInfo != null) {
			if (networkInfo.isAvailable() || networkInfo.isConnected()){
				INTERNET_AVAILABLE = true;
				prefsEd.putBoolean("internet_available", true);
				Log.v("reachability", "from UIScreens onCreate()  YES 1");
			}
        	else {
    			INTERNET_AVAILABLE = false;
				prefsEd.putBoolean("internet_available", false);
				Log.v("reachability", "from UIScreens onCreate()  NO 1");
        	}
        } else {
        	INTERNET_AVAILABLE = false;
        	prefsEd.putBoolean("internet_available", false);
        	Log.v("reachability", "from UIScreens onCreate()  NO 2");
        }    
		prefsEd.commit();
        
		// Each receiver registered here is unregistered in onDestroy, so the two lists must stay
		// paired.
		registerReceiver(reachabilityReceiver, new IntentFilter("NOPROXY_INTERNET"));
		registerReceiver(networkStatusReceiver, new IntentFilter("NETWORK_STATUS"));
		registerReceiver(proxyCredsInvalidReceiver, new IntentFilter("PROXY_CREDS_INVALID"));
		registerReceiver(rdesktopDestroyedReceiver, new IntentFilter("RDESKTOP_DESTROYED"));
        mainHandler = new Handler();
        
        // Both extras may be absent; every use of parentIntent and remoteActivityHolder checks for
        // null.
        parentIntent = (PendingIntent)getIntent().getParcelableExtra("com.dorlatec.restartIntent");
        remoteActivityHolder = (RemoteAH)getIntent().getParcelableExtra("com.dorlatec.activityHolder");
        
        // Must precede setContentView, which comes at the end of onCreate; Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    
		Display display = getWindowManager().getDefaultDisplay();
		desktopWidth = display.getWidth();
		desktopHeight = display.getHeight();
		isPortrait = (desktopWidth < desktopHeight);
		// The test uses the width in dp when in portrait and the height in dp when in landscape,
		// against 600 dp and 550 dp. For example, 1200x1920 px at density 2.0 in portrait gives
		// 600 dp, which makes a tablet, and also a small tablet because 600 < 720.
		if(isPortrait) {
			isTablet = (desktopWidth / getResources().getDisplayMetrics().density >= 600);
		}
		else {
			isTablet = (desktopHeight / getResources().getDisplayMetrics().density >= 550);
		}

		isSmallTablet = isTablet && (isPortrait ? desktopWidth / getResources().getDisplayMetrics().density < 720 : desktopHeight / getResources().getDisplayMetrics().density < 720);

		// Phones are locked to portrait; tablets keep rotation.
		if(!isTablet) {
			super.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		UIScreens.isOSLessKitkat = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;
		UIScreens.isMarshmallowPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;

		Log.v("ArrowButton", "screenWidth: " + desktopWidth + "\n actualWidth: " + desktopWidth / getResources().getDisplayMetrics().density);
		
        createUI();
		
        // prefs_cse is forced to false when no URL is stored, and the resulting value is passed to
        // WebLogin.setCse before any screen uses it.
        final SharedPreferences prefs1 = getPreferences(Context.MODE_PRIVATE);
        prefs_accountName = prefs1.getString("prefs_accountName", null);
        prefs_accountPassword = prefs1.getString("prefs_accountPassword", null);
        prefs_computerName = prefs1.getString("prefs_computerName", null);
        
        prefs_url = prefs1.getString("prefs_url", null);
        if(prefs_url == null)
        	prefs_cse = false;
        else
        	prefs_cse = prefs1.getBoolean("prefs_cse", false);
        SessionManager.WebLogin.setCse(prefs_cse);
        prefs_userName = prefs1.getString("prefs_userName", null);
        prefs_password = prefs1.getString("prefs_password", null);
        prefs_wakeupPassword = prefs1.getString("prefs_wakeupPassword", null);
        
        prefs_loginType = prefs1.getInt("prefs_loginType", LoginType.UNKNOWN);
        prefs_saveComputerName = prefs1.getBoolean("prefs_saveComputerName", true);
        prefs_saveAccountName = prefs1.getBoolean("prefs_saveAccountName", true);
        prefs_saveAccountPassword = prefs1.getBoolean("prefs_saveAccountPassword", true);
        // On domobile builds these three save flags default to false; elsewhere they default to
        // true.
        prefs_saveUsername = prefs1.getBoolean("prefs_saveUsername", !domobile);
        prefs_savePassword = prefs1.getBoolean("prefs_savePassword", !domobile);
        prefs_saveWakeupPassword = prefs1.getBoolean("prefs_saveWakeupPassword", !domobile);
        
        prefs_savecomplist_userName = prefs1.getBoolean("prefs_savecomplist_userName", true);
        prefs_savecomplist_password = prefs1.getBoolean("prefs_savecomplist_password", true);
        prefs_savecomplist_wakeupPassword = prefs1.getBoolean("prefs_savecomplist_wakeupPassword", true);
        
          
        // The background is created after createUI and attached to mainAnimator;
        // resolveProxyDialog then runs once at startup.
        background = new ScreenBackgroundDrawable(this);
        mainAnimator.setBackgroundDrawable(background);
		background.getLayoutListener().resolveProxyDialog();

        setContentView(mainAnimator);
        // The worker starts last, after setContentView, so run() works on fully built screens.
        thread = new Thread(this);
        thread.start();
    }

    @Override
    protected void onDestroy() {
    	// After unregistering the receivers and dismissing the static proxyDialog, the method
    	// interrupts the worker and then loops until run()'s finally block sets stopped. Only
    	// after that does it recycle the screens, so they are not recycled while run() is still
    	// using them.
    	destroyed = true;
    	unregisterReceiver(reachabilityReceiver);
		unregisterReceiver(networkStatusReceiver);
		unregisterReceiver(proxyCredsInvalidReceiver);
		unregisterReceiver(rdesktopDestroyedReceiver);

		if(proxyDialog != null){
			Log.v("proxy", "dismissing proxy dialog and nullifying");
			if(proxyDialog.isShowing())
				proxyDialog.dismiss();
			proxyDialog = null;
		}
        super.onDestroy();
        if(thread != null) {
        	thread.interrupt();
        }
        while(!stopped)
        	;
        recycle();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Log.v("zeroone", "UIScreens onResume()");
    	// Tells the remote holder that the activity is in the foreground; a RemoteException is
    	// only logged.
    	if(remoteActivityHolder != null) {
    		try {
                remoteActivityHolder.setInBackground(false);
            } catch (RemoteException e) {
                Log.d(Config.TAG, "", e);
            }
    	}
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	Log.v("zeroone", "UIScreens onPause()");	
    	// setPackage limits this broadcast to this app's package. The proxy values come from
    	// proxy_credentials_file with "default" or 0 as fallbacks; note that proxy_status defaults
    	// to 0 here but to -1 in the receivers.
    	Intent intent = new Intent("CREDS_N_CERTS");
        intent.setPackage(getPackageName());
        intent.putExtra("csAlias", SessionManager.KeystoreManager.getInstance().getCertAlias());
        SharedPreferences prefs = getSharedPreferences("proxy_credentials_file", Context.MODE_PRIVATE);	
        int proxyStatus = prefs.getInt("proxy_status", 0);
        Log.v("proxy", "sending proxyStatus: " + proxyStatus);
        intent.putExtra("proxyStatus", proxyStatus);
        intent.putExtra("pusername", prefs.getString("pusername", "default"));
        intent.putExtra("ppassword", prefs.getString("ppassword", "default"));
        intent.putExtra("phost", prefs.getString("phost", "default"));
        intent.putExtra("pport", prefs.getInt("pport", 0));
        sendBroadcast(intent);

    	if(remoteActivityHolder!=null) {
    		try {
				remoteActivityHolder.setInBackground(true);
			} catch(RemoteException e) {
				Log.d(Config.TAG, "", e);
			}
    	}
    	
    	try
    	{
    		if(mainAnimator != null)
    		{
    			// If focusing the displayed screen throws a NullPointerException, the activity is
    			// finished instead.
    			Screen displayed = mainAnimator.getDisplayedChild();
        		if(displayed != null)
        			displayed.giveFocus();
    		}
    	}
    	catch(NullPointerException npe)
    	{
    		Log.d(Config.TAG, "Cannot focus a view: "+npe.toString());
    		finish();
    	}
        // Mirrors the reads in onCreate: every prefs_ field is written back on each pause.
        SharedPreferences prefs1 = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEd = prefs1.edit();
        
        prefsEd.putString("prefs_accountName", prefs_accountName);
        prefsEd.putString("prefs_accountPassword", prefs_accountPassword);
        prefsEd.putString("prefs_computerName", prefs_computerName);
        prefsEd.putString("prefs_url", prefs_url);
        prefsEd.putBoolean("prefs_cse", prefs_cse);
        prefsEd.putString("prefs_userName", prefs_userName);
        prefsEd.putString("prefs_password", prefs_password);
        prefsEd.putString("prefs_wakeupPassword", prefs_wakeupPassword);

        prefsEd.putInt("prefs_loginType", prefs_loginType);
        prefsEd.putBoolean("prefs_saveComputerName", prefs_saveComputerName);
        prefsEd.putBoolean("prefs_saveAccountName", prefs_saveAccountName);
        prefsEd.putBoolean("prefs_saveAccountPassword", prefs_saveAccountPassword);
        prefsEd.putBoolean("prefs_saveUsername", prefs_saveUsername);
        prefsEd.putBoolean("prefs_savePassword", prefs_savePassword);
        prefsEd.putBoolean("prefs_saveWakeupPassword", prefs_saveWakeupPassword);

        prefsEd.putBoolean("prefs_savecomplist_userName", prefs_savecomplist_userName);
        prefsEd.putBoolean("prefs_savecomplist_password", prefs_savecomplist_password);
        prefsEd.putBoolean("prefs_savecomplist_wakeupPassword", prefs_savecomplist_wakeupPassword);
        prefsEd.commit();
        
		//when in background stop thread and finish activity
        if(homeKeyPressed)
        	finishActivity();
    }
    
    
	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		// The flag makes onPause and onStop call finishActivity.
		homeKeyPressed = true;
	}

	PendingIntent parentIntent = null;
    RemoteAH remoteActivityHolder;
	/**
	 * volatile because the worker thread writes it in run()'s finally block while onDestroy polls
	 * it on the main thread.
	 */
	private volatile boolean stopped = false;
    /**
     * The finishing flag makes repeated calls from onPause and onStop return early. The method
     * interrupts and drops the worker and finishes the activity. When a restart PendingIntent was
     * supplied, it sends that intent from a new thread after a one-second sleep; an interrupt only
     * cuts the sleep short, and a cancelled intent is logged.
     */
    private void finishActivity()
    {
    	if(finishing) {
    		return;
    	}
    	finishing = true;
    	if(thread != null) {
    		thread.interrupt();
    		thread = null;
    	}
    	UIScreens.this.finish();
    	// ViewCert starts this activity without a restart request.
    	if(parentIntent != null) new Thread() {
    		@Override
    		public void run() {
    			try {
    				sleep(1000);
    			}
    			catch(InterruptedException e) {
    				;
    			}
    			try {
    				Log.d(Config.TAG, "sending parent intent");
    				parentIntent.send();
    			}
    			catch(PendingIntent.CanceledException e) {
    				Log.w(Config.TAG, e);
    			}
    		}
    	}.start();
    }
    
    boolean homeKeyPressed = false;
    private boolean finishing = false;
    private Thread thread = null;
    
    @Override
    protected void onStop() {
    	super.onStop();
    	// Leaving the activity before run() has completed, or through the home key, ends it.
    	if(homeKeyPressed || !userExit) {
    		finishActivity();
    	}
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		//don't use orientation check code for tablets - they support rotation
		if(!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			super.onConfigurationChanged(newConfig);
		}
		else
			super.onConfigurationChanged(newConfig);

		Display display = getWindowManager().getDefaultDisplay();
		desktopWidth = display.getWidth();
		desktopHeight = display.getHeight();
		isPortrait = (desktopWidth < desktopHeight);
		if(isPortrait) {
			isSmallTablet = isTablet ? (desktopWidth / getResources().getDisplayMetrics().density < 720) : false;
		}
		else {
			isSmallTablet = isTablet ? (desktopHeight / getResources().getDisplayMetrics().density < 720) : false;
		}

		// On small tablets, portrait hides the logo and the group-by and sort-by labels of the
		// computer list, and landscape shows them again.
		if(isSmallTablet && isPortrait) {
			final Screen compListScreen = Screen.findById(this, R.id.computerListScreen);
			compListScreen.findViewById(R.id.grey_logo).setVisibility(View.GONE);
			compListScreen.findViewById(R.id.lbl_groupby).setVisibility(View.GONE);
			compListScreen.findViewById(R.id.lbl_sortby).setVisibility(View.GONE);
		}
		else if(isSmallTablet && !isPortrait) {
			final Screen compListScreen = Screen.findById(this, R.id.computerListScreen);
			compListScreen.findViewById(R.id.grey_logo).setVisibility(View.VISIBLE);
			compListScreen.findViewById(R.id.lbl_groupby).setVisibility(View.VISIBLE);
			compListScreen.findViewById(R.id.lbl_sortby).setVisibility(View.VISIBLE);
		}

		Log.v("smallTablet", "after orientation, smallTablet is: " + isSmallTablet);

		// The new pixel bounds are passed on so that the screens can lay themselves out again.
		if(mainAnimator != null)
			mainAnimator.setBounds(desktopWidth, desktopHeight);
	}

	/**
	 * A true value is stored as a string equal to the key itself, and a false value removes the
	 * key, so the presence of the key is what encodes true.
	 */
	public void saveSetting(String name, boolean value)
	{
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		if(value)
			edit.putString(name, name);
		else
			edit.remove(name);
		edit.commit();
	}
    /**
     * Stores true as a boolean and removes the key for false, so a later read sees whatever
     * default it supplies.
     */
    public void saveSettingB(String name, boolean value)
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        if(value)
            edit.putBoolean(name, value);
        else
            edit.remove(name);
        edit.commit();
    }

	/**
	 * args must be non-null; ProgressMsg always supplies a bundle through showDialog. A missing
	 * message becomes "Please wait...". stopBtn chooses an AlertDialog with a Stop button instead
	 * of an indeterminate ProgressDialog. On cancel, the RemoteCancel proxy is invoked if present,
	 * and then the activity finishes when finishOnDismiss is set, which ProgressMsg does only when
	 * no Cancellable was given.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args)
    { 
		final String msg;
		String _msg = args.getString("msg");
		if(_msg != null)
			msg = MessageBox.breakLines(_msg);
		else
			msg = "Please wait...";
		Log.d(Config.TAG, ">>>onCreateDialog: '"+msg+"'");
		final boolean stopButt = args.getBoolean("stopBtn", false);
		final boolean finishOnDismiss = args.getBoolean("finishOnDismiss");
		final RemoteCancel rc = (RemoteCancel) args.getParcelable("cancelProxy");
		final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				Log.d(Config.TAG, "ProgressDialog cancelled");
				if(rc != null) {
					try {
						rc.cancel();
					}
					catch(RemoteException e) {
						Log.d(Config.TAG, "ProgressDialog.onCancel", e);
					}
				}
				if (finishOnDismiss)
					finish();
			}
		};
		Dialog dlg;
		if(stopButt) {
    		dlg = new AlertDialog.Builder(this)
    			.setMessage(msg)
    			.setCancelable(true)
    			.setOnCancelListener(cancelListener)
    			.setIcon(android.R.drawable.ic_dialog_info)
    			.setNegativeButton(R.string.btn_stop, new DialogInterface.OnClickListener() {
    				
    				@Override
    				public void onClick(DialogInterface d, int w) {
    					cancelListener.onCancel(d);
    				}
    			}).create();
    	}
    	else {
    		// The arguments are an empty title, the message, indeterminate set to true and
    		// cancelable set to true, with the shared cancel listener.
    		dlg = ProgressDialog.show(this, "", msg, true, true, cancelListener);
    	}
    	// Taps outside the dialog do not cancel it; only the back key or Stop does.
    	dlg.setCanceledOnTouchOutside(false);
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d(Config.TAG, "ProgressDialog: onDismiss");
			}
		});
    	return dlg;
    }

    /**
	 * Progress dailog wrapper class
	 *
	 * Allows from async threads showing progress dialog, 
	 * and cancel this dialog
	 */
	class ProgressMsg implements Runnable {
		/**
		 * id doubles as the managed-dialog id; shown and dismissed are read and written only while
		 * holding this object's lock.
		 */
		private int id;
		private Bundle bundle;
		private boolean dismissed;
		private boolean shown;
		private SessionManager.Cancellable cancelCmd;
		
		public ProgressMsg(String message) {
			this(message, null);
		}
		
		public ProgressMsg(String msgString, SessionManager.Cancellable cmd) {
			this(msgString, cmd, false);
		}
		
		/**
		 * Can be called from the worker thread: it builds the bundle for onCreateDialog and posts
		 * itself to mainHandler, so the dialog appears later on the UI thread. mainHandler must
		 * already exist, which onCreate guarantees before the worker starts.
		 */
		public ProgressMsg(String msgString, SessionManager.Cancellable cmd, boolean stopBtn) {
			this.cancelCmd = cmd;
		    synchronized(UIScreens.class) {
		        id = dialogSeqNo++;
		    }
		    bundle = new Bundle();
		    bundle.putInt("id", id);
		    bundle.putString("msg", msgString);
		    if(cmd != null) {
		    	bundle.putBoolean("finishOnDismiss", false);
		    	bundle.putParcelable("cancelProxy", new RemoteCancel(cmd));
		    }
		    else
		    	bundle.putBoolean("finishOnDismiss", true);
		    if(stopBtn)
		    	bundle.putBoolean("stopBtn", true);
		    dismissed = false;
		    shown = false;
		    mainHandler.post(this);
		}
		
		/**
		 * Dismisses the dialog if it is on screen, forwards the cancel to the command and marks it
		 * dismissed. If this runs before the posted run(), that run() sees dismissed and never
		 * shows the dialog.
		 */
		public void cancel() {
			synchronized(this) {
				if(shown && !dismissed) {
					dismissDialog(id);
				}
				if(cancelCmd != null)
					cancelCmd.cancel();
				dismissed = true;
			}
		}
		public void dismiss() {
			synchronized(this) {
				if(shown && !dismissed) {
					dismissDialog(id);
				}
				dismissed = true;
			}
		}
		
		/**
		 * Only forwards to the command; the dialog state is left unchanged.
		 */
		public void onCancel() {
			synchronized(this) {
				if(cancelCmd != null)
					cancelCmd.cancel();
			}
		}

		@Override
		public void run() {
			// shown is set even when showing was skipped; because dismissed is already true in
			// that case, a later dismiss() still does nothing.
			synchronized(this) {
				if(!dismissed) {
					showDialog(id, bundle);
				}
				shown = true;
			}
		}
	}
	
	@Override
	public void run() {
		// The result defaults to RESULT_FIRST_USER in case the flow exits early.
		setResult(RESULT_FIRST_USER);
		try {
            ScreenParams params = new ScreenParams();
			mainAnimator.setParams(params);
			Intent intent = getIntent();
			Parcelable saveAccount = intent.getParcelableExtra("com.dorlatec.saveAccount");
			Parcelable certInstall = intent.getParcelableExtra("com.dorlatec.certificateToInstall");
			String certPassword = intent.getStringExtra("com.dorlatec.iitgo.certPassword");
			SubactivityHelper subactivityHelper = (SubactivityHelper) intent.getParcelableExtra("com.dorlatec.subactivityHelper");
			
			boolean ok = false;
			// Account restore: when the saved account state and settings ask for an account login,
			// it reloads the computer list behind a progress dialog. When online it shows that
			// list with the login screen as the next screen and runs it; when offline it logs out
			// by clicking the list's logout button.
			if(saveAccount != null) {
				AccountSettings accSettings = (AccountSettings) intent.getParcelableExtra("com.dorlatec.accountSettings");
				if(accSettings != null && accSettings.accountLogin) {
					final SessionManager.WebLogin webLogin = SessionManager.WebLogin.createFromAccountState(this, saveAccount);
					if(webLogin != null) {
						ProgressMsg msg = new ProgressMsg(getResources().getString(R.string.dlg_reloading_list));
				        SessionManager.WebLogin.ctx = getApplicationContext();
						params.compList = webLogin.getComputerList();
						msg.dismiss();
						if(params.compList != null && mainAnimator != null) {
							params.webLogin = webLogin;
							if(accSettings != null) {
								params.comparatorNum = accSettings.comparatorNum;
								params.filterBtnText = accSettings.filterBtnText;
								params.sortBtnText = accSettings.sortBtnText;
								params.accountLogin = true;
								SessionManager.WebLogin.setPremium(true);
								final Screen loginScreen = Screen.findById(UIScreens.this, R.id.loginScreen);
								final Screen comListScreen = Screen.findById(UIScreens.this, R.id.computerListScreen);
								
								if(INTERNET_AVAILABLE){
									mainAnimator.setDisplayedChild(comListScreen);
									comListScreen.setNextScreen(loginScreen, 0);
									ok = mainAnimator.perform(params);
								}
								else { //logout account when no internet connection is present
									comListScreen.findViewById(R.id.logout_btn).performClick();
								}
							}
						}
					}
				}
			}
			
			// No account session was established, so a fresh WebLogin is created and the flow is
			// either a certificate install or a plain login.
			if(params.webLogin == null) {
				params.webLogin = new SessionManager.WebLogin(this);
				if(certInstall != null) {
					params.isViewCert = true;
					params.certPath = (Uri)certInstall;
					String certName = null;
					// A file URI gives its name from the last path segment; other URIs are queried
					// for DISPLAY_NAME, and any failure just leaves the name null.
					if(ContentResolver.SCHEME_FILE.equals(params.certPath.getScheme())) {
						certName = params.certPath.getLastPathSegment();
					}
					else {
						try {
							Cursor cursor = managedQuery(params.certPath, new String[] { MediaStore.Images.Media.DISPLAY_NAME }, null, null, null);
							if(cursor != null) {
								if(cursor.getColumnCount() > 0) {
									if(cursor.moveToNext()) {
										certName = cursor.getString(0);
										cursor.close();
									}
								}
							}
						}
						catch(Exception e) {
							Log.w(Config.TAG, "", e);
						}
					}
					// On Android M and later the certificate is installed directly with the
					// password from the extra. On success a file-scheme source is deleted; on
					// failure a toast is posted to the UI thread. The certificate manager screen
					// is shown in both cases.
					if(isMarshmallowPlus) {
						final Screen certManagerLoadScreen = Screen.findById(UIScreens.this, R.id.certManagerScreen);

						if(SessionManager.KeystoreManager.getInstance().installCertificate(UIScreens.this, params.certPath, certPassword)) {
							mainAnimator.setDisplayedChild(certManagerLoadScreen);

							//deleting the file from sdcard after successful install
							if(ContentResolver.SCHEME_FILE.equals(params.certPath.getScheme())) {
							    String fileName = params.certPath.getPath();
							    if(!(new File(fileName)).delete()) {
								Log.w(Config.TAG, "Cannot delete file: '" + fileName + "' URI=" + params.certPath.toString());
							    }
							}
						} else {
							runOnUiThread(new Runnable(){
								@Override
								public void run(){
									String errMsg = getString(R.string.err_cert_install_failed1) 
									+"\n"+getString(R.string.err_cert_install_failed2);
									Toast.makeText(UIScreens.this, errMsg, Toast.LENGTH_LONG).show();
								}
							});
						}

						mainAnimator.setDisplayedChild(certManagerLoadScreen);
					} else {
						// Before M, a null name falls back to "attachment", and the certificate
						// password screen is shown with login as the screen that follows.
						params.certName = (certName != null) ? certName : "attachment";
						//enabling the password screen for installing certificate
						final Screen loginScreen         = Screen.findById(UIScreens.this, R.id.loginScreen);
	                    final Screen certPasswordScreen = Screen.findById(UIScreens.this, R.id.certPasswordScreen);
	                    
	                    mainAnimator.setDisplayedChild(certPasswordScreen);
	                    certPasswordScreen.setNextScreen(loginScreen, 0);
	                }
	                
				}
				else {
					params.isViewCert = false;
					setInternetLable();
				}
				// The boolean that perform returns, together with certInstall, decides the
				// activity result below.
				ok = mainAnimator.perform(params);
			}
			
			Log.d(Config.TAG, "ok="+ok);
			
			// Without a certificate: success with connection info returns RESULT_OK carrying a
			// RetState plus the optional account state and settings, success without connection
			// info returns RESULT_CANCELED, and failure returns RESULT_FIRST_USER. A certificate
			// install only reports OK or CANCELED to the helper.
			userExit = true;
			if(certInstall == null) {
    			if(ok) {
    				ConnectionInfo connectionInfo = params.webLogin.getConnectionInfo();
    				if(connectionInfo != null) {
    					Intent intentParams = new Intent();
    					RetState retState = new RetState();
    					retState.hwkeyboardPresent = hwkeyboardPresent;
    					retState.connectionInfo = connectionInfo;
    	    			intentParams.putExtra("com.dorlatec.retState", retState);
    	    			Parcelable accountState = params.webLogin.getAccountState();
    	    			if(accountState != null)
    	    				intentParams.putExtra("com.dorlatec.saveAccount", accountState);
    	    			AccountSettings accountSettings = AccountSettings.createSettings(params);
    	    			if(accountSettings != null)
    	    				intentParams.putExtra("com.dorlatec.accountSettings", accountSettings);
                        setResult(RESULT_OK, intentParams);
                        if(subactivityHelper != null) subactivityHelper.subactivityFinished(RESULT_OK);
    				}
    				else {
    					setResult(RESULT_CANCELED);
    					if(subactivityHelper != null) subactivityHelper.subactivityFinished(RESULT_CANCELED);
    				}
    			}
    			else {
    				setResult(RESULT_FIRST_USER);
    				if(subactivityHelper != null) subactivityHelper.subactivityFinished(RESULT_FIRST_USER);
    			}
			}
			else {
				if(subactivityHelper != null) subactivityHelper.subactivityFinished(ok ? RESULT_OK : RESULT_CANCELED);
			}
			finish();
        }
        finally {
        	// Runs even if the flow throws, so the wait loop in onDestroy always ends.
        	stopped = true;
        }
	}

	public static String getNameById(Class<?> cl, int id) {
		// Delegates to the three-argument form with a null class name.
		return getNameById(cl, null, id);
	}
	
	public static String getNameById(Class<?> cl, String className, int none_id) {
		return "";
	}

    /**
     * Static, so it outlives the activity instance; onDestroy dismisses it and clears it.
     */
    public static Dialog proxyDialog;

}
