package com.dorlatec.iitgo.rdesktop;

import android.app.Application;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Layer between the UI activity and the background code.
 * It holds the current activity and runs actions on it, queuing them while no activity is attached.
 * It also holds the options, the worker thread and the list of open dialogs, so the background
 * thread can keep working with dialogs while no activity is attached.
 */
public class ActivityHolder {

    public static final String PREF_ACTIVITY_HOLDER = "com.dorlatec.activityHolder";

    Options options;

    /**
     * The Activity to be controlled
     */
    private rdesktop activity;

    /**
     * The Application context. It should exist as long as the process exists
     */
    private Application application;

    /**
     * Synchronization object to protect activity and a list of pending actions, plus notification
     */
    private Object sync = new Object();

    /*
     * List of actions, holding when they can't be executed. They are executed after setActivity() is called
     */
    private List<Action> pendingActions = new ArrayList<Action>();

    /*
     * Pending request to finish the app
     */
    private boolean pendingFinish = false;

    /**
     * Whether app is already finished and shouldn't be running anymore
     */
    private boolean finished = false;

    /**
     * Whether there's already connected session
     */
    private boolean connected = false;

    /**
     * Features mask
     */
    private int featuresMask = 0;

    /**
     * Whether is already logged in rdp
     */
    private boolean loggedIn = false;

    /**
     * Worker thread, that can be stopped and started by all other parties
     */
    private Thread workerThread = null;

    /**
     * Whether we currently are in background
     */
    private boolean inBackground = false;

    /**
     * Open dialog list
     */
    public Map<Integer, DialogHolder>dialogList = null;


    /**
     * Starts attached to the given activity and takes its options and application.
     */
    public ActivityHolder(rdesktop activity) {
        this.activity = activity;
        this.application = activity.getApplication();
        this.dialogList = new HashMap<Integer, DialogHolder>();
        this.options = activity.options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public Options getOptions() {
        return options;
    }

    /**
     * Checks if activity is attached to us.
     * If there's no activity, actions could still be scheduled and will be executed when new activity comes
     * @return
     */
    public boolean isActive() {
        synchronized(sync) {
            return activity != null;
        }
    }

    /**
     * Set or clear 'inBackground' state.
     * @param inBackground
     */
    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public boolean isInBackground() {
        return inBackground;
    }

    /**
     * Shorthand to return application
     * @return
     */
    public Application getApplication() {
        return application;
    }

    /**
     * Shorthand to return resources
     * @return
     */
    public Resources getResources() {
        return application.getResources();
    }

    /**
     * Called when activity is ready for operation and wants callbacks
     *
     * @param activity
     */
    public void setActivity(rdesktop activity) {
        // Ignored while another activity is still attached; clearActivity must run first.
        synchronized (sync) {
            if (this.activity != null)
                return;
            this.activity = activity;
            if (pendingActions.size() > 0) {
                // do pending actions
                Action[] pending = new Action[pendingActions.size()];
                pending = pendingActions.toArray(pending);
                pendingActions.clear();
                for (Action action : pending) {
                    // With -1, run() takes its direct branch on this thread instead of the
                    // cross-thread branch.
                    action.setCallerThread(-1);
                    action.run();
                }
            }
            // A finish requested while detached runs only after the queued actions.
            if (pendingFinish && !this.activity.isFinishingApplication())
                this.activity.finishApplication();
            pendingFinish = false;
            // Wakes performActionAndWait and performUIActionAndWait callers blocked on sync.
            sync.notifyAll();
        }
    }

    /**
     * Called when activity is shutting down, to indicate that no actions could happen
     */
    public void clearActivity() {
        synchronized (sync) {
            activity = null;
        }
    }

    /**
     * Schedules asynchronous execution of the method, if there's no activity. Executes
     * synchronously when activity is available
     *
     * @param action
     */
    public void performAction(Action action) {
        // Runs on the calling thread while holding sync; when detached, the action is queued for
        // setActivity.
        synchronized (sync) {
            if (activity != null) {
                action.perform(activity);
            }
            else {
                pendingActions.add(action);
                rdesktop.printStack();
            }
        }
    }

    /**
     * Convenience shorthand using lambdas to avoid defining action class
     *
     * @param aa
     */
    public void performAction(final ActivityAction aa) {
        performAction(new Action(this) {
            @Override
            protected void perform(rdesktop activity) { // simplify client methods
                try {
                    aa.perform(activity);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    Log.e(Config.TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Tries to perform some action in the activity. If there's no activity, tries to run it when made available,
     * and waits for its completion, by waiting on sync lock. Could be called from separate thread.
     * @param action
     */
    public void performActionAndWait(Action action) {
        synchronized (sync) {
            if (activity != null) {
                action.perform(activity);
            }
            else {
                // An interrupted caller returns at once without queuing.
                if (Thread.currentThread().isInterrupted())
                    return;
                pendingActions.add(action);
                rdesktop.printStack();
                // Rechecks every 2 s. setActivity runs the queue before notifying, so a returning
                // caller finds the action done, unless the app finished first. On interrupt the
                // action stays queued.
                for (;;)
                    try {
                        sync.wait(2000);
                        if (action.activityHolder.isFinished() || activity != null)
                            return;
                    } catch (InterruptedException e) {
                        Log.w(Config.TAG, e);
                        Thread.currentThread().interrupt();
                        break;
                    }
            }
        }
    }

    /**
     * Shorthand using lambdas to avoid defining anonymous Action class
     * @param aa
     */
    public void performActionAndWait(final ActivityAction aa) {
        performActionAndWait(new Action(this) {
            @Override
            protected void perform(rdesktop activity) { // simplify client methods
                try {
                    aa.perform(activity);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    Log.e(Config.TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The action is queued before posting; run() removes it when it executes on another thread. If
     * runOnUiThread ran it inline (caller already on the UI thread), isDone is true and it is
     * removed here. Without an activity it stays queued for setActivity.
     */
    public void performUIAction(Action action) {
        synchronized (sync) {
            pendingActions.add(action);
            if (activity != null) {
                activity.runOnUiThread(action);
                if (action.isDone())
                    pendingActions.remove(action);
            }
        }
    }

    public void performUIAction(final ActivityAction aa) {
        performUIAction(new Action(this) {
            @Override
            protected void perform(rdesktop activity) { // simplify client methods
                try {
                    aa.perform(activity);
                } catch (InterruptedException e) {
                    // do nothing
                } catch (Exception e) {
                    Log.e(Config.TAG, e.getMessage(), e);
                }
            }
        });
    }

    public void performUIActionAndWait(Action action) {
        synchronized (sync) {
            // Same queuing as performUIAction, then waits for completion.
            pendingActions.add(action);
            if (activity != null) {
                activity.runOnUiThread(action);
                if (action.isDone())
                    pendingActions.remove(action);
            }
            for (; ; )
                if (!action.isDone()) {
                    if (Thread.currentThread().isInterrupted())
                        return;
                    try {
                        // wait releases sync, so the UI thread can enter run(), perform the action
                        // and notify. Interruption returns with the action possibly still queued.
                        sync.wait(2000);
                    } catch (InterruptedException e) {
                        Log.w(Config.TAG, e);
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                else
                    break;
        }
    }

    public void performUIActionAndWait(final ActivityAction aa) {
        performUIActionAndWait(new Action(this) {
            @Override
            protected void perform(rdesktop activity) { // simplify client methods
                try {
                    aa.perform(activity);
                } catch (InterruptedException e) {
                    // do nothing
                } catch (Exception e) {
                    Log.e(Config.TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * Helper method, that creates a thread, and stores it in this object.
     * Does nothing if the current worker thread is still running
     * @param runnable
     */
    public void startWorkerThread(Runnable runnable) {
        synchronized (sync) {
            // Only one live worker at a time; a second start request while it runs is ignored.
            if (workerThread != null && workerThread.isAlive())
                return;
            workerThread = new Thread(runnable);
            workerThread.start();
        }
    }

    /**
     * Stops worker thread
     */
    public void stopWorkerThread() {
        synchronized (sync) {
            // Only interrupts; does not wait for the thread to end.
            if (workerThread != null && workerThread.isAlive())
                workerThread.interrupt();
            workerThread = null;
        }
    }

    /**
     * Latches: once true it stays true, taking the value from the attached activity the first time
     * it reports finishing.
     */
    public boolean isFinished() {
        if (finished)
            return true;
        synchronized (sync) {
            if (activity != null && !finished)
                finished = activity.isFinishingApplication();
        }
        return finished;
    }

    public void setFinished() {
        finished = true;
    }

    /**
     * Called to finish app.
     * If activity is not ready, just sets the flag. If activity is available, finishes it
     */
    public void finishApplication() {
        // Idempotent. Without an activity the finish is deferred to the next setActivity.
        synchronized (sync) {
            if (finished)
                return;
            finished = true;
            if (activity != null)
                activity.finishApplication();
            else
                pendingFinish = true;
        }
    }

    /*
     * Simple getters and setters to connected and logged in flags
     */

    public boolean isConnected() {
        return connected;
    }

    public int getFeaturesMask() {
        return featuresMask;
    }

    /**
     * Stores the mask read by AudioThread for its feature check; nothing here clears connected.
     */
    public void setConnected(int featuresMask) {
        this.connected = true;
        this.featuresMask = featuresMask;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn() {
        this.loggedIn = true;
    }

    /**
     * Methods to work with the dialog list.
     * Adds it to the list, or returns the existing dialog with the same id if it is not dismissed.
     * @param dh
     */
    public DialogHolder addDialog(DialogHolder dh) {
        // Callers must use the returned holder: an open dialog with the same id wins over the new
        // one, while a dismissed one is replaced.
        DialogHolder oldDh = null;
        int id = dh.getId();
        synchronized (dialogList) {
            oldDh = dialogList.get(id);
            if (oldDh != null) {
                if (oldDh.isDismissed())
                    dialogList.remove(id);
                else
                    return oldDh;
            }
            dialogList.put(id, dh);
        }
        if (oldDh != null && !oldDh.isDismissed())
            oldDh.dismiss();
        return dh;
    }

    /**
     * To help external objects to remove dialog from the list.
     * @param id
     */
    public void dismissDialog(int id) {
        // Removed under the lock, but dismissed outside it.
        DialogHolder dh;
        synchronized (dialogList) {
            dh = dialogList.get(id);
            if (dh == null)
                return;
            dialogList.remove(id);
        }
        dh.dismiss();
    }

    /**
     * To return array of dialogs, for processing them on activity creation
     * @return
     */
    public DialogHolder[] getDialogList() {
        // Returns null, not an empty array, when no dialogs are held.
        int len = 0;
        DialogHolder[] res = null;
        synchronized (dialogList) {
            len = dialogList.size();
            if (len > 0) {
                res = new DialogHolder[len];
                res = dialogList.values().toArray(res);
            }
        }
        return res;
    }

    /**
     * To enumerate dialogs
     * @return
     */
    public Integer[] getDialogNums() {
            // Returns null, not an empty array, when no dialogs are held.
            int len = 0;
            Integer[] res = null;
        synchronized (dialogList) {
            len = dialogList.size();
            if (len > 0) {
                res = new Integer[len];
                res = dialogList.keySet().toArray(res);
            }
        }
        return res;
    }

    /**
     * Abstract action to perform in activity
     */
    public static abstract class Action implements Runnable {

        private final static int DEBUG = 0;
        private static int actionSeqNum = 1;
        private int actionNum;
        private ActivityHolder activityHolder;
        private boolean done = false;
        private long callerThread = -1;

        /**
         * Records the constructing thread; run() compares it to tell a posted run from a direct
         * one.
         */
        public Action(ActivityHolder activityHolder) {
            this.activityHolder = activityHolder;
            this.callerThread = Thread.currentThread().getId();
        }

        @Override
        public void run() {
            // On another thread, runs under sync, removes itself from the queue and notifies
            // waiters, unless detached. On the same thread, or with -1, it only performs and marks
            // done.
            long th = Thread.currentThread().getId();
            // if runnable is called from different thread
            if (callerThread != -1 && callerThread != th)
                synchronized (activityHolder.sync) {
                    // Detached meanwhile: it stays queued for setActivity.
                    if (activityHolder.activity == null)
                        return;
                    activityHolder.pendingActions.remove(this);
                    // Receives whichever activity is attached when run executes.
                    perform(activityHolder.activity);
                    done = true;
                    activityHolder.sync.notifyAll();
                }
            else {
                perform(activityHolder.activity);
                done = true;
            }
        }

        /**
         * Sets calling thread for synchronization
         * @param callerThread
         */
        public void setCallerThread(long callerThread) {
            this.callerThread = callerThread;
        }

        /**
         * Tells if the action has already been executed
         *
         * @return
         */
        public boolean isDone() {
            return done;
        }

        @Override
        public String toString() {
            return super.toString();
        }

        protected abstract void perform(rdesktop activity);
    }

    /**
     * Lambda substitution for anonymous action class
     */
    @FunctionalInterface
    public interface ActivityAction {
        public void perform(rdesktop activity) throws Exception;
    }
}
