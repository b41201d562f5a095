/*
 * Background thread that, while the session is connected and the remote side reports the audio
 * feature, builds a PlaySound, connects it and runs its protocol loop. It naps 3 seconds while not
 * connected, turns sound off in the options when the feature is missing or the connection fails,
 * and returns on interruption, finish or disconnect. Any other exception recycles the current
 * PlaySound in finally and starts the loop over. The public controls forward to the current
 * PlaySound through a volatile field read into a local, so a concurrent swap cannot null it
 * between check and call.
 */
package com.dorlatec.iitgo.rdesktop;

import android.util.Log;

/*
 * Thread that connects and runs the audio channel while the session is connected.
 * It is restarted after errors other than interruption.
 */
final class AudioThread extends Thread
{
    private volatile PlaySound ps = null;
    private Object sync = new Object();
    private boolean audioEnabled = true;
    private boolean audioDisconnected = false;
    public int audioRetries = 0;
    private ActivityHolder activityHolder;

    public AudioThread(ActivityHolder activityHolder) {
        super();
        this.activityHolder = activityHolder;
    }

    public void run() {
        long startTime = System.currentTimeMillis();
        while (true) {
            try {
                while (!audioDisconnected && !Thread.currentThread().isInterrupted() && !activityHolder.isFinished()) {
                    if (!activityHolder.isConnected() || Thread.currentThread().isInterrupted()) {
                        Thread.sleep(3000);
                        continue;
                    }
                    // Every bit of the feature flag must be present in the mask.
                    if ((activityHolder.getFeaturesMask() & PlaySound.rfbRemoteAudioFeature) != PlaySound.rfbRemoteAudioFeature) {
                        Log.d(Config.TAG, "No Audio feature");
                        activityHolder.getOptions().soundEnabled = false;
                        break;
                    }
                    // sync guards replacing ps against the finally block; an existing instance is
                    // recycled and counted as a retry before the new one is built.
                    synchronized (sync) {
                        if (ps != null) {
                            ps.recycle();
                            audioRetries++;
                        }
                        ps = new PlaySound(activityHolder);
                        if (Thread.currentThread().isInterrupted())
                            throw new InterruptedException();
                    }
                    if (!ps.connect()) {
                        activityHolder.getOptions().soundEnabled = false;
                        break;
                    }

                    // Blocks until the protocol loop ends; startTime is the moment the thread
                    // started, not this iteration.
                    ps.processAudioProtocol(startTime);
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedException();
                    if (audioDisconnected || !audioEnabled || activityHolder.isFinished())
                        break;
                }
                return;
            } catch (InterruptedException ie) {
                Log.w(Config.TAG, ie);
                return;
            } catch (Exception e) {
                // other errors: start over
                Log.w(Config.TAG, e);
            } finally {
                // Runs on every exit from the try, returns included, so each PlaySound is recycled
                // once and counted in audioRetries.
                synchronized (sync) {
                    if (ps != null) {
                        ps.recycle();
                        ps = null;
                        audioRetries++;
                    }
                }
            }
        }
    }

    public void disconnectAudio() {
        // Flags are set before the interrupt so the loop condition fails on its next check while
        // the interrupt wakes any sleep.
        audioDisconnected = true;
        audioEnabled = false;
        PlaySound ps = this.ps;
        if (ps != null)
            ps.disconnectAudio();
        interrupt();
    }

    public void enableAudio() {
        audioEnabled = true;
        PlaySound ps = this.ps;
        if (ps != null)
            ps.enableAudio();
    }

    public void disableAudio() {
        audioEnabled = false;
        PlaySound ps = this.ps;
        if (ps != null)
            ps.disableAudio();
    }

    public void pausePlaying() {
        PlaySound ps = this.ps;
        if (ps != null)
            ps.pausePlaying();
    }

    public void resumePlaying() {
        PlaySound ps = this.ps;
        if (ps != null)
            ps.resumePlaying();
    }
}
