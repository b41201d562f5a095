/*
 * Takes a certificate URI from the launching intent and hands it to the UIScreens installer, on
 * API 23 and later first collecting a password and a storage grant. On those versions onCreate
 * shows the password screen, and the Go button stores the password in private preferences and
 * requests the permission. onRequestPermissionsResult records a grant as a preference flag, and
 * the next onResume sees the flag, forwards the URI and password, and clears both values. Below
 * API 23 onResume launches the installer at once. A successful install result shows a dialog whose
 * dismissal finishes the activity.
 */
package com.dorlatec.iitgo.rdesktop;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

public class ViewCert extends Activity {
	String fileName;
	EditText password;
	TextView textPleaseEnter;
	/**
	 * Set in onCreate from the running API level; onResume reads it to choose between the direct
	 * launch and the password flow.
	 */
	public static boolean isMarshmallowPlus = false;
	/** Below API 23 no grant gates the installer, so this keeps it to one launch. */
	private boolean installerLaunched = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isMarshmallowPlus = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		if(isMarshmallowPlus) {
			setContentOfThis();
		}
	}
	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();
		Uri data = getIntent().getData();
		if (data != null) {
			Uri dataFile = getIntent().getData();

			try (ContentProviderClient cp = getContentResolver().acquireContentProviderClient(dataFile)) {
				cp.getType(dataFile);
			} catch (Exception e1) {
				// not interested
			}

			// Permission related code
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			// Only onRequestPermissionsResult writes this flag as true, after a grant, and it is
			// reset to false below before each launch, so one grant allows one installer launch.
			boolean storagePermitted = preferences.getBoolean("gomail_certinstallpermission_granted", false);

			// Launch the installer screen if runtime permissions don't apply or storage permission was granted
			if (!isMarshmallowPlus || storagePermitted) {
				if (!isMarshmallowPlus && installerLaunched)
					return;
				installerLaunched = true;
				// Reset the permission flag before launching the installer screen
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("gomail_certinstallpermission_granted", false);
				editor.commit();

				// Launch another intent
				Intent CertInstallInstrIntent = new Intent(getBaseContext(), UIScreens.class);
				CertInstallInstrIntent.putExtra("com.dorlatec.certificateToInstall", dataFile);
				if(isMarshmallowPlus) {
					// The password saved by the Go button travels on in the intent, and the
					// preference is then cleared so it does not stay stored after the launch.
					CertInstallInstrIntent.putExtra("com.dorlatec.iitgo.certPassword",
							preferences.getString("gomail_certinstallpass", null));
					editor.putString("gomail_certinstallpass", null);
					editor.commit();
				}
				// On RESULT_OK the callback brings up the rdesktop launcher activity in a new
				// task; any other result does nothing.
				CertInstallInstrIntent.putExtra("com.dorlatec.subactivityHelper",
						new SubactivityHelper(new SubactivityHelper.OnSubactivityFinished() {
					
					public void onSubactivityFinished(int resultCode) {
						if (resultCode == Activity.RESULT_OK) {
							final Intent intent = new Intent(Intent.ACTION_MAIN, null);
							intent.addCategory(Intent.CATEGORY_LAUNCHER);
							intent.setComponent(new ComponentName(getPackageName(),
									rdesktop.class.getName()));
							intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);


							startActivity(intent);
						}
					}
				}));
				// The installer's result comes back through onActivityResult, which shows the
				// success dialog.
				startActivityForResult(CertInstallInstrIntent, UIScreens.REQUEST_CODE);
			} else {
				// This branch runs only on API 23 and later without a grant, where onCreate has
				// already inflated the layout, so textPleaseEnter is set.
				String displayName = null;
				// file: URIs carry the name in their path. Other URIs are queried for
				// OpenableColumns.DISPLAY_NAME, and a failed query is only logged.
				if(ContentResolver.SCHEME_FILE.equals(dataFile.getScheme()))
					displayName = dataFile.getLastPathSegment();
				else {
					try {
						String[] projection = { OpenableColumns.DISPLAY_NAME };
						@SuppressWarnings("deprecation")
						Cursor cursor = managedQuery(dataFile, projection, null, null, null);
						if((null != cursor) && (cursor.getColumnCount() > 0) && cursor.moveToNext()) {
							displayName = cursor.getString(0);
							stopManagingCursor(cursor);
							cursor.close();
						}
					} catch (Exception e) {
						Log.w(Config.TAG, "", e);
					}
				}
				// When no name is found, the prompt says "attachment".
				String fileName = (null == displayName ? "attachment" : displayName);
				String text = getResources().getString(R.string.please_enter_cert_password_msg, fileName);
				textPleaseEnter.setText(text);
			}
		} else {
			Log.w(Config.TAG, "data is not provided");
			super.onCreate(null);
			Log.v("finish", "finishing ViewCert 81");
			finish();
		}
	}

	/**
	 * Inflates the password screen and wires the Go and Cancel buttons; onCreate calls it only on
	 * API 23 and later, the only case where password and textPleaseEnter get assigned.
	 */
	public void setContentOfThis() {
		View cert_password = View.inflate(ViewCert.this, R.layout.cert_password, null);
		setContentView(cert_password);

		password = (EditText) cert_password.findViewById(R.id.cert_password);
		password.setTypeface(Typeface.DEFAULT);
		password.addTextChangedListener(new TextWatcher(){
			public void afterTextChanged(Editable s) {

			}

			public void  beforeTextChanged(CharSequence s, int start,
					int count, int after){

			}

			public void  onTextChanged(CharSequence s, int start,
					int before, int count){

			}
		});
		final ViewAnimator message = (ViewAnimator) cert_password.findViewById(R.id.message);
		textPleaseEnter = (TextView) cert_password.findViewById(R.id.text_please_enter);
		ArrowButton go = (ArrowButton) cert_password.findViewById(R.id.go_btn);
		go.setOnClickListener(new View.OnClickListener() {
			@SuppressLint("NewApi")
			public void onClick(View v) {

				// Temporarily store the certificate password
				String pass = password.getText().toString();
				SharedPreferences preferences = getPreferences(MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// The password waits in preferences until onResume, after a grant, moves it into
				// the installer intent and clears it.
				editor.putString("gomail_certinstallpass", pass);
				editor.commit();

				// Check permission for Marshmallow
				boolean hasPermission = (checkSelfPermission(
						"android.permission.ACCESS_ALL_DOWNLOADS") == PackageManager.PERMISSION_GRANTED);

				if(!hasPermission){
					// Request code 555 is matched in onRequestPermissionsResult. The permission
					// dialog pauses this activity, so the following onResume re-checks the stored
					// flag.
					requestPermissions(
							new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, },
							555);
					return;
				}

			}
		});

		// Cancel Button
		TextView cancel = (TextView) cert_password.findViewById(R.id.cancel_btn);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Cancel opens the rdesktop launcher activity in a new task without finishing this
				// one.
				final Intent intent = new Intent(Intent.ACTION_MAIN, null);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setComponent(new ComponentName(getPackageName(),
						rdesktop.class.getName()));
				intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);


				startActivity(intent);
			}
		});
	}

	@Override
	@SuppressLint("NewApi")

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		Log.e("","");
		switch (requestCode) {
			case 555: {
				// Only the first requested permission is checked. A grant sets the flag that
				// onResume reads, and a denial just shows a toast, leaving the password screen up.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

					SharedPreferences preferences = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("gomail_certinstallpermission_granted", true);
					editor.commit();

				} else {

					Toast.makeText(ViewCert.this, "READ_EXTERNAL_STORAGE Denied", Toast.LENGTH_SHORT).show();
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Any result other than RESULT_OK leaves this activity as it is.
		if (resultCode == Activity.RESULT_OK) {
			// Clicking ok in the alert box has to finish our activity
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			final String ok = getResources().getString(R.string.dlg_ok);
			final AlertDialog alertDialog =
				builder.setTitle(getResources().getString(
						R.string.app_name_header))
					.setMessage(MessageBox.breakLines("The certificate has been successfully installed"))
					.setCancelable(false)
					.setPositiveButton(ok,
						new AlertDialog.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
							}
						})
					.create();
			// The dialog cannot be cancelled, so dismissal comes only from its OK button, and
			// finishing here closes the activity right after that.
			alertDialog.setOnDismissListener(
				new DialogInterface.OnDismissListener() {
					public void onDismiss(final DialogInterface dialog) {
						Log.v("finish", "finishing ViewCert 153");
						finish();
					}
				});
			alertDialog.show();
		}
	}
}
