/*
 * Records mono 16-bit PCM from the microphone and passes it to an Mp3EncodeThread that feeds the
 * given consumer. Buffers come from a ShortBufferPool, and returnBuffer puts used ones back. The
 * volatile isRecording and isPaused flags are written by callers and read by a background reading
 * thread that startRecording launches. Recording starts in the constructor; stop ends the loop,
 * pause drops captured audio, and resume restarts or un-pauses.
 */
package com.dorlatec.iitgo.rdesktop;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

final class SoundRecorder {
    /**
     * Multiplier on the platform minimum buffer size; a minimum of 3528 gives 17640.
     */
    private static final int RECORD_AUDIO_BUFFER_TIMES = 5;

    private final ShortBufferPool shortBufferPool = new ShortBufferPool();

    private final CommandConsumer cmd;

    private final DataConsumer<ByteBuffer> out;

    private final Object lock = new Object();

    private final AudioRecord audioRecord;

    private final int sampleRate;

    private final int pcmBufferSize;

    /**
     * Volatile because the recording thread polls it while other threads call pause and resume.
     */
    private volatile boolean isPaused;

    private volatile boolean isRecording;

    public SoundRecorder(int sampleRate, DataConsumer<ByteBuffer> out, CommandConsumer cmd) {
        this.sampleRate = sampleRate;
        this.out = out;
        this.cmd = cmd;
        this.pcmBufferSize = AudioRecord.getMinBufferSize(sampleRate,
                                                          AudioFormat.CHANNEL_IN_MONO,
                                                          AudioFormat.ENCODING_PCM_16BIT) * RECORD_AUDIO_BUFFER_TIMES;
        this.audioRecord = new AudioRecord(AudioSource.MIC, sampleRate,
                                           AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, pcmBufferSize);

        this.isRecording = true;
        this.isPaused = false;

        // A failed start leaves the recorder stopped and paused, so a later resume() retries
        // startRecording.
        if (!startRecording()) {
            this.isRecording = false;
            this.isPaused = true;
        }
    }

    /**
     * Null is ignored, so callers can hand back a buffer without checking it.
     */
    public void returnBuffer(ShortBuffer buffer) {
        if (buffer != null) {
            shortBufferPool.put(buffer);
        }
    }

    /**
     * audioRecord.stop() is called only while it is actually recording; clearing isRecording makes
     * the loop exit after its current read.
     */
    public void stop() {
        if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
            audioRecord.stop();
        }
        this.isRecording = false;
    }

    /**
     * The thread keeps reading the microphone while paused; it just stops enqueuing the audio it
     * captures.
     */
    public void pause() {
        this.isPaused = true;
    }

    /**
     * Starts a new thread only if recording had stopped; if recording was running, resume just
     * clears the pause.
     */
    public void resume() {
        if (!isRecording) {
            this.isRecording = true;
            if (!startRecording()) {
                this.isRecording = false;
                this.isPaused = true;
                return;
            }
        }
        this.isPaused = false;
    }

    private boolean startRecording() {
        // The thread is built before the state checks but started only when both checks pass.
        Thread recordingThread = new Thread(() -> {
            // A new encoder is created for each recording thread and closed in its finally block.
            Mp3EncodeThread mp3EncodeThread = new Mp3EncodeThread(sampleRate, out, SoundRecorder.this);
            try {
                while (isRecording) {
                    ShortBuffer buffer = shortBufferPool.get(pcmBufferSize);
                    // Reads into the backing array from the buffer's position, filling at most its
                    // remaining space.
                    int readCount = audioRecord.read(buffer.array(),
                                                     buffer.arrayOffset() + buffer.position(),
                                                     buffer.remaining());

                    if (readCount >= 0) {
                        // Limits the buffer to the samples read; with position 0 and 1024 read,
                        // the limit is 1024.
                        buffer.limit(buffer.position() + readCount);
                        if (!isPaused) {
                            mp3EncodeThread.enqueueBuffer(buffer);
                        }
                    } else {
                        // ERROR_INVALID_OPERATION ends the loop; other negative codes are logged
                        // and the next read is tried.
                        if (readCount == AudioRecord.ERROR_INVALID_OPERATION) {
                            Log.e(Config.TAG, "SoundRecorder: AudioRecord.read returned ERROR_INVALID_OPERATION");
                            break;
                        } else {
                            Log.w(Config.TAG, "SoundRecorder: AudioRecord.read returned error " + readCount);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(Config.TAG, "SoundRecorder: exception", e);
            } finally {
                // If the loop ended on an error or exception while still recording, stop() halts
                // capture and clears the flag. If stop() ended it, the AudioRecord is released.
                if (isRecording) {
                    stop();
                } else {
                    audioRecord.release();
                }
                mp3EncodeThread.close();
            }
        });
        // An AudioRecord that failed to initialise, for example at an unsupported rate, is never
        // started.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            return false;
        }
        audioRecord.startRecording();
        if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
            return false;
        }
        recordingThread.start();
        return true;
    }
}
