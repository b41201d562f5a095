/*
 * Shows modal alert dialogs and blocks the calling thread until the user answers. buildMessageBox
 * creates the dialog, whose buttons dismiss the holder and post MB_IDYES or MB_IDNO to the
 * holder's loopHandler. showMessageDialog registers a MessageBoxHolder, starts a helper thread
 * that runs a Looper for that handler, and waits on a shared lock until the loop ends, then
 * returns the recorded answer. Each dialog gets its own id from a counter that starts at
 * rdesktop.MESSAGE_DIALOG.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dorlatec.iitgo.R;

class MessageBox {
	/**
	 * MB_OK, MB_OKCANCEL, MB_YESNO and MB_CANCEL choose the buttons; MB_IDYES and MB_IDNO are
	 * answers and reuse the values 1 and 2.
	 */
	public static final int MB_OK = 1;
	public static final int MB_OKCANCEL = 4;
	public static final int MB_YESNO = 2;
	public static final int MB_CANCEL = 3;
	public static final int MB_IDYES = 1;
	public static final int MB_IDNO = 2;
	final Object sync = new Object();

	/**
	 * Next dialog id, advanced only by the synchronized getNextId, so concurrent callers get
	 * distinct ids.
	 */
	private static int dialogId = rdesktop.MESSAGE_DIALOG;

	public static Dialog buildMessageBox(int type, java.lang.CharSequence message, final MessageBoxHolder mbh,
		Activity ac) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ac);

		String okString = null;
		String cancelString = null;

		// YESNO gets Yes and No, OK gets only OK, OKCANCEL gets OK and Cancel, CANCEL gets only
		// Cancel; any other type gets no button and the method returns null.
		if (type == MB_YESNO) {
			okString = ac.getResources().getString(R.string.dlg_yes);
		} else if (type == MB_OK || type == MB_OKCANCEL) {
			okString = ac.getResources().getString(R.string.dlg_ok);
		}

		if (type == MB_YESNO) {
			cancelString = ac.getResources().getString(R.string.dlg_no);
		} else if (type == MB_CANCEL || type == MB_OKCANCEL) {
			cancelString = ac.getResources().getString(R.string.dlg_cancel);
		}

		if (okString == null && cancelString == null) {
			return null;
		}

		// The dialog cannot be cancelled, so it closes only through its buttons.
		builder.setTitle(ac.getResources().getString(R.string.app_name_header)).setMessage(breakLines(message))
				.setCancelable(false);

		if (okString != null) {
			builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mbh.dismiss();

					// loopHandler stays null until the helper thread in showMessageDialog sets it,
					// and without it no answer is posted.
					if (mbh.loopHandler != null) {
						mbh.loopHandler.sendEmptyMessage(MB_IDYES);
					}
				}
			});
		}

		if (cancelString != null) {
			builder.setNegativeButton(cancelString, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					mbh.dismiss();

					if (mbh.loopHandler != null) {
						mbh.loopHandler.sendEmptyMessage(MB_IDNO);
					}
				}
			});
		}

		return builder.create();
	}

	/**
	 * Returns MB_IDYES or MB_IDNO, or MB_CANCEL when rdesktop.checkDialog refuses the dialog; it
	 * throws InterruptedException when the holder is finished or the wait is interrupted.
	 */
	public static int showMessageDialog(int type, String message, ActivityHolder ctx) throws InterruptedException {

		if (ctx.isFinished()) {
			throw new InterruptedException();
		}
		Bundle args = new Bundle();
		args.putInt("type", type);
		args.putString("message", message);
		final Object sync = new Object();

		final Looper[] looper = new Looper[1];

		// Single-element arrays let the helper thread store the looper and the answer where this
		// method can read them.
		final int[] result = { MB_CANCEL };
		// The caller holds sync until sync.wait releases it, so the helper cannot set up the
		// handler and show the dialog before the caller waits, and the helper's final notifyAll
		// cannot be missed.
		synchronized (sync) {
			int dialog = getNextId();

			if (!rdesktop.checkDialog(ctx, dialog)) {
				return result[0];
			}

			@SuppressWarnings("unchecked")
			final MessageBoxHolder mbh = (MessageBoxHolder)ctx.addDialog(new MessageBoxHolder(ctx, dialog, args));

			Thread t = new Thread() {

				@Override
				public void run() {
					synchronized (sync) {

						Looper.prepare();

						looper[0] = Looper.myLooper();

						mbh.loopHandler = new Handler(looper[0], new Handler.Callback() {

							@Override
							public boolean handleMessage(Message msg) {
								// Yes maps to MB_IDYES, and No or Cancel maps to MB_IDNO; any
								// other message only ends the loop, leaving the MB_CANCEL default.
								switch (msg.what) {
									case MB_IDYES:
										result[0] = MB_IDYES;
										looper[0].quit();
										return true;
									case MB_IDNO:
									case MB_CANCEL:
										result[0] = MB_IDNO;
										looper[0].quit();
										return true;
									default:
										looper[0].quit();
										break;
								}

								return true;
							}
						});

						mbh.show();
					}

					// Looping outside the lock lets an interrupted caller take it back and quit.
					Looper.loop();

					synchronized (sync) {
						sync.notifyAll();
					}
				}
			};

			if (ctx.isFinished()) {
				throw new InterruptedException();
			}

			t.start();
			try {
				// After an interrupt the dialog is dismissed and the helper's loop is told to quit
				// before the exception is rethrown.
				sync.wait();
			} catch (InterruptedException e) {
				Log.w(Config.TAG, e);
				mbh.dismiss();
				looper[0].quit();
				throw e;
			}
		}

		return result[0];
	}

	private synchronized static int getNextId() {
		return dialogId++;
	}

	/**
	 * Turns each two-character sequence of a backslash followed by n into a real newline, so a,
	 * backslash, n, b becomes a, newline, b; p++ moves past the inserted newline so the scan goes
	 * on after it.
	 */
	static String breakLines(java.lang.CharSequence s) {
		StringBuilder b = new StringBuilder(s);
		int p = 0;
		while (true) {
			p = b.indexOf("\\n", p);
			if (p == -1) {
				break;
			}
			b.replace(p, p + 2, "\n");
			p++;
		}
		return b.toString();
	}
}
