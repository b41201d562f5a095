/*
 * Runs the microphone channel on its own thread. After RECORD_AUDIO is granted, it waits for the
 * session to connect, checks the feature bit, then creates and connects a RecordSound, enables the
 * microphone and blocks in processMicrophoneProtocol, looping to reconnect. Exceptions other than
 * interruption restart the outer loop, while breaks and interruption recycle the current
 * RecordSound and end the thread. Other threads steer it through the flag setters, which also
 * forward to the live RecordSound.
 */
package com.dorlatec.iitgo.rdesktop;

import android.Manifest;
import android.util.Log;

/*
   Microphone channel: connects to the session, streams the recorded audio
   and reconnects after a failure while the session stays active.
*/

final class RecordThread extends Thread
{
    /**
     * Volatile so the control methods see the latest instance; they copy it to a local once, so a
     * concurrent replacement can't null it between check and call.
     */
    private volatile RecordSound rs = null;
    private Object sync = new Object();
    private boolean microphoneEnabled = true;
    private boolean microphoneDisconnected = false;
    /**
     * Counts RecordSound instances recycled on replacement or at loop exit.
     */
    public int micRetries = 0;
    private ActivityHolder activityHolder;

    public RecordThread(ActivityHolder activityHolder) {
        this.activityHolder = activityHolder;
    }

    @Override
    public void run()
    {
        // Passed to each watcher, so its 120 s start window counts from thread start rather than
        // from each reconnect.
        long startOfRecording = System.currentTimeMillis();
        final boolean[] permitted = new boolean[1];
        activityHolder.performActionAndWait((rdesktop) -> {
                permitted[0] = rdesktop.requestPermission(Manifest.permission.RECORD_AUDIO);
        });
        if (!permitted[0]) {
            Log.w(Config.TAG, "User didn't give the permission");
            return;
        }
        while (true) {
            try
            {
                while (true) {
                    if (microphoneDisconnected || Thread.currentThread().isInterrupted() || activityHolder.isFinished()) {
                        break;
                    }
                    // While not connected, it polls every 3 s; an interrupt during sleep exits
                    // through InterruptedException.
                    if (!activityHolder.isConnected() || Thread.currentThread().isInterrupted()) {
                        sleep(3000);
                        continue;
                    }
                    if ((activityHolder.getFeaturesMask() & RecordSound.rfbRemoteAudioFeature) !=
                            RecordSound.rfbRemoteAudioFeature) {
                        Log.d(Config.TAG, "No Microphone feature");
                        break;
                    }
                    // sync serializes replacing rs with the cleanup in finally.
                    synchronized (sync) {
                        if (rs != null) {
                            rs.recycle();
                            ++micRetries;
                        }
                        rs = new RecordSound(activityHolder);
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException();
                        }
                    }

                    // False (missing credentials or feature) ends the thread, unlike an exception,
                    // which retries.
                    if (!rs.connect()) {
                        rs.recycle();
                        rs = null;
                        break;
                    }

                    if (!microphoneDisconnected && microphoneEnabled && !activityHolder.isFinished()) {
                        rs.enableMicrophone();
                    }

                    rs.processMicrophoneProtocol(startOfRecording);
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedException();
                    }
                    if (microphoneDisconnected || !microphoneEnabled) {
                        break;
                    }
                    if (activityHolder.isFinished()) {
                        break;
                    }
                }

            }
            catch (InterruptedException e)
            {
                Log.i(Config.TAG, "Interrupted.");
            }
            catch (Exception x)
            {
                // continue still runs finally first, so the failed instance is recycled before the
                // next attempt, which starts without delay.
                Log.w(Config.TAG, x);
                // retry the connection after a failure
                continue;
            }
            finally {
                synchronized (sync) {
                    if (rs != null) {
                        rs.recycle();
                        rs = null;
                        ++micRetries;
                    }
                }
            }
            return;
        }
    }

    /**
     * Both flags are set before the interrupt so the loop, on waking, breaks instead of
     * reconnecting.
     */
    public void disconnectMicrophone() {
        microphoneDisconnected = true;
        microphoneEnabled = false;
        RecordSound rs = this.rs;
        if (rs != null) rs.disconnectMicrophone();
        interrupt();
    }

    /**
     * Affects the live connection or the next one, which checks microphoneEnabled before enabling.
     */
    public void enableMicrophone() {
        microphoneEnabled = true;
        RecordSound rs = this.rs;
        if (rs != null) {
            rs.enableMicrophone();
        }
    }

    public void disableMicrophone() {
        microphoneEnabled = false;
        RecordSound rs = this.rs;
        if (rs != null) {
            rs.disableMicrophone();
        }
    }

    public void pauseRecording() {
        RecordSound rs = this.rs;
        if (rs != null) {
            rs.pauseRecording();
        }
    }

    public void resumeRecording() {
        RecordSound rs = this.rs;
        if (rs != null) {
            rs.resumeRecording();
        }
    }
}
