/*
 * A settings entry that opens a dialog for changing a password: the user types the old password, a
 * new one and a confirmation. One shared text watcher enables OK only when the input passes its
 * checks. Pressing OK runs the change in the background through the web login object held by
 * OptionsActivity. onCreateDialogView finds and wires the fields before showDialog hooks the OK
 * button, and the preference key picks both the prompt and which password is changed. A
 * ViewAnimator switches message panels: child 2 is shown while a request runs and child 1 after a
 * failure.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorlatec.iitgo.R;

class PasswordDialogPreference extends DialogPreference {
	Context ctx;

	EditText newPassword;
	EditText oldPassword;
	EditText newPasswordConfirm;
	ProgressBar progressBar;
	Button okBtn;
	ViewAnimator message;
	TextView firstMsg;
	TextView errMsg1;
	TextView errMsg2;
	
	String preferenceKey;
	
	/**
	 * Static so the async callback can reach the preference; it is reassigned whenever a dialog
	 * view is built or OK is pressed.
	 */
	private static PasswordDialogPreference instance;
	
	public PasswordDialogPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		ctx = context;
		// Only the keys "login_password" and "mydesktop_password" select an operation; any other
		// key leaves the prompt empty and the background task calls nothing.
		preferenceKey = getKey();
	}

	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		builder.setInverseBackgroundForced(true);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only logs; the real OK handling is the listener installed in showDialog.
		Log.d(Config.TAG, "Click");
	}
	
	private void setInputEnabled(boolean isEnabled) {
		// okBtn is still null when onCreateDialogView calls this, since showDialog assigns it
		// later; the EditTexts must already be found.
		if (okBtn != null)
			okBtn.setEnabled(isEnabled);
		newPassword.setEnabled(isEnabled);
		oldPassword.setEnabled(isEnabled);
		newPasswordConfirm.setEnabled(isEnabled);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		
		// button1 is the positive button; giving it its own click listener makes a press start the
		// change instead of the default dialog handling.
		okBtn = (Button) getDialog().findViewById(android.R.id.button1);
		// Stays disabled until the text watcher finds valid input.
		okBtn.setEnabled(false);
		okBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				message.setDisplayedChild(2);
				setInputEnabled(false);
				instance = PasswordDialogPreference.this;
				
				new AsyncTask<Void, Void, Integer>() {
					SessionManager.WebLogin wl;
					String oldPwd;
					String newPwd;
					
					@Override
					protected Integer doInBackground(Void... params) {
						
						if ("login_password".equals(preferenceKey)) {
							wl.changeLoginPassword(oldPwd, newPwd, false);
						}
						else if ("mydesktop_password".equals(preferenceKey))
							wl.changeMyDesktopPassword(oldPwd, newPwd);
						
						return wl.getRetCode();
					}
					
					@Override
					protected void onPreExecute() {
						// Read on the UI thread before doInBackground runs, so the worker never
						// touches the views.
						oldPwd = oldPassword.getText().toString().trim();
						newPwd = newPassword.getText().toString().trim();
						wl = OptionsActivity.webLogin;
					}
					
					@Override
					protected void onPostExecute(Integer result) {
						// Return code 0 closes the dialog, -1 gives the server-error text, and any
						// other value, for example 3, gives the bad-password text.
						if (result == 0) { // Success
							Dialog dlg = instance.getDialog();
							if (dlg == null) {
								Log.d(Config.TAG, "onPostExecute: Dialog is null, exit");
								return;
							}
							dlg.cancel();
							return;
						} else if (result == -1) { // Something wrong with web service
							instance.errMsg1.setText(ctx.getResources().getString(
											R.string.err_option_server_error1));
							instance.errMsg2.setText(ctx.getResources().getString(
											R.string.err_option_server_error2));
						} else { // Bad password
							instance.errMsg1.setText(ctx.getResources().getString(
											R.string.err_option_empty_or_bad_password1));
							instance.errMsg2.setText(ctx.getResources().getString(
											R.string.err_option_empty_or_bad_password2));
						}
						
						// Shows the error panel and re-enables input so the user can retry.
						instance.message.setDisplayedChild(1);
						instance.setInputEnabled(true);
					}
				}.execute();
			}
		});
		// Re-apply the current text of the old password field
		oldPassword.setText(oldPassword.getText().toString());
	}

	@Override
	protected View onCreateDialogView() {
		View dialog = super.onCreateDialogView();
		// Each change to any of the three fields re-checks all of them together.
		TextWatcher mTextWatcher = new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				if (okBtn == null)
					return;

				boolean result = true;

				String oldPwd = oldPassword.getText().toString().trim();
				String newPwd = newPassword.getText().toString().trim();
				String newPwdConfirm = newPasswordConfirm.getText().toString().trim();

				// Only printable ASCII characters are allowed in the new password
				for (int i = 0, len = newPwd.length(); i < len; ++i) {
					char ch = newPwd.charAt(i);
					// Allows only '!' through '~', which excludes spaces, control and non-ASCII
					// characters; after trimming, "abc def" still fails because of its inner
					// space.
					if (ch < '!' || ch > '~') {
						result = false;
						break;
					}
				}

				// Example: old "x", new and confirm "secret1" enables OK, while a five-character
				// new password such as "abc12" does not. OK also stays off while child 2 shows a
				// request in progress.
				okBtn.setEnabled(result
					&& oldPwd.length() > 0
					&& newPwd.length() >= 6
					&& newPwdConfirm.length() >= 6
					&& newPwd.equals(newPwdConfirm)
					&& message.getDisplayedChild() != 2);
			}
		};

		oldPassword = (EditText) dialog.findViewById(R.id.old_password);
		oldPassword.setTypeface(Typeface.DEFAULT);
		oldPassword.addTextChangedListener(mTextWatcher);

		newPassword = (EditText) dialog.findViewById(R.id.new_password);
		newPassword.setTypeface(Typeface.DEFAULT);
		newPassword.addTextChangedListener(mTextWatcher);

		newPasswordConfirm = (EditText) dialog.findViewById(R.id.new_password_confirm);
		newPasswordConfirm.setTypeface(Typeface.DEFAULT);
		newPasswordConfirm.addTextChangedListener(mTextWatcher);

		message = (ViewAnimator) dialog.findViewById(R.id.psw_change_message);
		
		progressBar = (ProgressBar) dialog.findViewById(R.id.progress_bar);
		progressBar.setIndeterminate(true);
		
		// The top, middle and bottom backgrounds draw the three fields as one stacked group.
		Drawable inputTopBg = ctx.getResources().getDrawable(R.drawable.input_field_top);
		Drawable inputMiddleBg = ctx.getResources().getDrawable(R.drawable.input_field_middle);
		Drawable inputBottomBg = ctx.getResources().getDrawable(R.drawable.input_field_bottom);

		oldPassword.setBackgroundDrawable(inputTopBg);
		newPassword.setBackgroundDrawable(inputMiddleBg);
		newPasswordConfirm.setBackgroundDrawable(inputBottomBg);

		firstMsg = (TextView) dialog.findViewById(R.id.first_message);
		
		String msg = "";
		
		if ("login_password".equals(preferenceKey)) {
			msg = ctx.getResources().getString(R.string.option_prompt_reset_login_password);
		} else if ("mydesktop_password".equals(preferenceKey)) {
			msg = ctx.getResources().getString(R.string.option_prompt_reset_mydesktop_password);
		}
				
		// The length tip is added only when a known key produced a prompt.
		if (msg != null && msg.length() > 0)
			msg += "\n" + ctx.getResources().getString(R.string.option_prompt_reset_password_length_tip);
		
		firstMsg.setText(msg);

		errMsg1 = (TextView) dialog.findViewById(R.id.error_msg1);
		errMsg2 = (TextView) dialog.findViewById(R.id.error_msg2);
		
		// Keeps the inputs disabled when the animator is already on child 2.
		setInputEnabled(message.getDisplayedChild() != 2);

		// Makes this the preference the async callback updates.
		instance = this;
		
		return dialog;
	}
}
