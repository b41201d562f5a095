/*
 * Transparent activity that shows a cancellable "disconnecting" progress dialog while a thread of
 * its own waits for a previous process, given by a RestartHelper in the intent, to exit. If that
 * process is still alive about ten seconds after onCreate it is killed, and after a further second
 * a new rdesktop activity is started with the saved account and account settings extras. The
 * activity then finishes itself, as it also does when the dialog is cancelled. When the pid is
 * this process, no new activity is started.
 */
package com.dorlatec.iitgo.rdesktop;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Window;
import android.widget.FrameLayout;

import com.dorlatec.iitgo.R;

public class BackgroundActivity extends Activity implements Runnable {

    /**
     * Milliseconds counted from startTime in onCreate, so the time before run starts is included.
     */
    private static final long FINISH_TIMEOUT = 10000;

    public static final int REQUEST_CODE = BackgroundActivity.class.hashCode();

    Thread self;
    long startTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startTime = System.currentTimeMillis();

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        FrameLayout frame = new FrameLayout(this) {

            {
                setBackgroundColor(Color.TRANSPARENT);
            }
        };

        setContentView(frame);

        Bundle bundle = new Bundle();
        bundle.putString("msg", getResources().getString(R.string.dlg_disconnecting));
        // Dialog id 0 with this bundle reaches onCreateDialog, which builds the progress dialog
        // from the msg string.
        showDialog(0, bundle);

        self = new Thread(this);
        self.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            removeDialog(0);
        } catch (Exception e) {}
        // Read into a local because run clears the field from its own thread.
        Thread self = this.self;
        if (self != null)
            self.interrupt();
    }

    @Override
    public void run() {
        try {
            Intent intent = this.getIntent();
            RestartHelper rh = intent.getParcelableExtra(RestartHelper.PREF_RESTART_HELPER);
            int pid = rh.getPid();
            // The helper names this very process, so nothing is waited for or restarted; finally
            // still finishes the activity.
            if (pid == android.os.Process.myPid())
                return;
            long now = System.currentTimeMillis();
            // A pid of -1 skips waiting; otherwise polls every 500 ms, e.g. with startTime 0 the
            // loop stops once now reaches 10000 even if the process lives.
            if (pid != -1) {
                // wait for the old process to exit, then kill it
                while (now - startTime < FINISH_TIMEOUT && !Thread.currentThread().isInterrupted() && rh.isAlive()) {
                    Thread.sleep(500);
                    now = System.currentTimeMillis();
                }
                // Still alive after the timeout or an interrupt, so it is killed before the new
                // activity starts.
                if (rh.isAlive())
                    rh.kill();
                Thread.sleep(1000);
                self = null;
            }
            Intent i = new Intent(getBaseContext(), rdesktop.class);
            // The cast selects the Parcelable overload of putExtra, passing each extra on as read
            // from the incoming intent.
            i.putExtra("com.dorlatec.saveAccount", (Parcelable) intent.getParcelableExtra("com.dorlatec.saveAccount"));
            i.putExtra("com.dorlatec.accountSettings", (Parcelable) intent.getParcelableExtra("com.dorlatec.accountSettings"));
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(i);
        } catch (InterruptedException ie) {
            Log.w(Config.TAG, ie);
        } finally {
            // Reached on every path, including the early return and interruption, so the activity
            // never stays open.
            Log.v("finish", "finishing BackgroundActivity 109");
            finish();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        switch(id) {
            case 0:
                // Without a bundle or a msg string no dialog is created.
                if (bundle == null)
                    return null;
                String msg = bundle.getString("msg");
                if (msg == null)
                    return null;
                ProgressDialog dlg = ProgressDialog.show(this, "", msg, true, true, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Log.v("finish", "finishing BackgroundActivity 124");
                        finish();
                    }
                });
                dlg.setCanceledOnTouchOutside(false);
                dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                    }
                });
                return dlg;
        }
        return null;
    }
}
