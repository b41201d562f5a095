/*
 * Runs a background thread, started by its own constructor, that encodes recorded PCM buffers to
 * MP3 and passes each result to a consumer. enqueueBuffer() queues buffers while tracking how many
 * milliseconds of audio wait in the queue. run() takes the buffers one at a time, encodes and
 * sends each one, then hands the PCM buffer back to the recorder and the MP3 buffer back to the
 * encoder's pool. close() sets a flag and interrupts, after which the loop stops, flushes the
 * encoder's remaining output and closes it.
 */
package com.dorlatec.iitgo.rdesktop;

import android.util.Log;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

final class Mp3EncodeThread extends Thread {
    private final Mp3Encoder mp3Encoder;
    private BlockingQueue<ShortBuffer> cacheBufferList = new LinkedBlockingQueue<ShortBuffer>();
    /**
     * Milliseconds of audio currently queued: added in enqueueBuffer and subtracted when next()
     * takes a buffer.
     */
    private AtomicLong latency = new AtomicLong(0);
    private final int sampleRate;

    private final DataConsumer<ByteBuffer> out;
    private final SoundRecorder recorder;

    private volatile boolean isOver = false;

    public Mp3EncodeThread(int sampleRate, DataConsumer<ByteBuffer> out, SoundRecorder recorder) {
        this.sampleRate = sampleRate;
        this.out = out;
        this.recorder = recorder;
        // Input at the recording rate, 2 channels, 22050 output rate, quality 0, buffer format 4.
        mp3Encoder = new Mp3Encoder(sampleRate, 2, 22050, 0, 4);
        start();
    }

    public void run() {
        try {
            ShortBuffer shortBuffer;
            while (true) {
                shortBuffer = next();
                Log.d(Config.TAG, "Mp3EncodeThread: Data processing：" + (shortBuffer == null ? "null" : shortBuffer.remaining()) + " latency=" + latency.get() + "ms");
                // Checked after next() so that the interrupt from close() ends the loop. A null
                // from an interrupt without close() is passed on, and encodeToMp3 and sendToHost
                // skip it.
                if (isOver) {
                    break;
                }
                sendToHost(encodeToMp3(shortBuffer));
            }

            sendToHost(finishEncoding());
            Log.d(Config.TAG, "Mp3EncodeThread: finished");
        } catch (Exception e) {
            Log.e(Config.TAG, "Mp3EncodeThread: exception", e);
        } finally {
            mp3Encoder.close();
        }
    }

    public void enqueueBuffer(ShortBuffer shortBuffer) {
        if (shortBuffer == null) {
            return;
        }

        // With more than 5 seconds of backlog, the buffer is dropped and handed straight back to
        // the recorder.
        if (latency.get() > 5 * 1000) {
            recorder.returnBuffer(shortBuffer);
            return;
        }
        // Example: 4410 samples at 44100 Hz add 100 ms; the integer division truncates.
        latency.getAndAdd(shortBuffer.remaining() * 1000 / sampleRate);

        cacheBufferList.offer(shortBuffer);
    }

    public void close() {
        isOver = true;
        interrupt();
    }

    private ShortBuffer next() {
        try {
            if (isOver) {
                return null;
            }

            ShortBuffer shortBuffer = cacheBufferList.take();
            latency.getAndAdd(-1 * shortBuffer.remaining() * 1000 / sampleRate);
            return shortBuffer;
        } catch (InterruptedException e) {
            Log.i(Config.TAG, "next: Interrupted");
        }
        return null;
    }

    private ByteBuffer encodeToMp3(ShortBuffer shortBuffer) {
        if (shortBuffer == null) {
            return null;
        }
        try {
            // The same buffer serves as both channel inputs.
            return mp3Encoder.encode(shortBuffer, shortBuffer);
        } catch (IOException e) {
            Log.e(Config.TAG, "Unable to write encode to MP3", e);
        } finally {
            // The PCM buffer goes back to the recorder whether encoding succeeded or not.
            recorder.returnBuffer(shortBuffer);
        }

        return null;
    }

    private ByteBuffer finishEncoding() {
        try {
            return mp3Encoder.flush();
        } catch (IOException e) {
            Log.e(Config.TAG, "Unable to flush MP3 encoder", e);
            return null;
        }
    }

    private void sendToHost(ByteBuffer mp3Buffer) {
        if (mp3Buffer == null) {
            return;
        }
        try {
            //上传数据：client -> server
            printBuf("mp3Buffer", mp3Buffer);
            out.accept(mp3Buffer);
        } catch (IOException e) {
            Log.e(Config.TAG, "Unable to send MP3 data to host", e);
        } finally {
            // The buffer returns to the pool once out.accept() returns, so the consumer must not
            // keep it.
            mp3Encoder.returnBuffer(mp3Buffer);
        }
    }

    private static <T extends Buffer> void printBuf(String title, T buf) {}

}
