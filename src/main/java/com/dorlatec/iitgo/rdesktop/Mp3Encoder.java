/*
 * Drives a native MP3 encoder and hands its output out in ByteBuffers taken from a pool, which
 * callers give back through returnBuffer(). encode() and flush() both write into the backing array
 * of a pooled buffer and set its limit to the byte count the native side reports. A negative count
 * becomes an IOException. Inputs are read through their backing arrays from the current position,
 * so every buffer involved must be array-backed.
 */
package com.dorlatec.iitgo.rdesktop;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ShortBuffer;

final class Mp3Encoder  {
    private final ByteBufferPool byteBufferPool = new ByteBufferPool();

    public Mp3Encoder(int inSampleRate, int channels, int outSampleRate, int quality, int mp3BufferFormat) {
        init(inSampleRate, channels, outSampleRate, quality, mp3BufferFormat);
    }

    public ByteBuffer encode(ShortBuffer leftBuffer, ShortBuffer rightBuffer) throws IOException {
        final int buffSize = leftBuffer.remaining();
        // Sized by getMp3BufferSize for the sample count remaining in leftBuffer.
        final ByteBuffer mp3Buffer = byteBufferPool.get(getMp3BufferSize(buffSize));

        // Neither input buffer's position moves; samples are read starting at arrayOffset plus
        // position.
        final int encodedBytes = encode(leftBuffer.array(), leftBuffer.arrayOffset() + leftBuffer.position(),
                rightBuffer.array(), rightBuffer.arrayOffset() + rightBuffer.position(), buffSize, mp3Buffer.array());

        // Zero encoded bytes (the encoder still buffering samples) is an empty result, as in flush().
        if (encodedBytes >= 0) {
            ((Buffer) mp3Buffer).limit(encodedBytes);
            return mp3Buffer;
        }
        // On error the buffer goes back to the pool before the exception is thrown.
        byteBufferPool.put(mp3Buffer);
        throw new IOException("Error #" + encodedBytes);
    }

    public ByteBuffer flush() throws IOException {
        // A fixed 7200 bytes receives the encoder's remaining output.
        final ByteBuffer mp3Buffer = byteBufferPool.get(7200);
        final int outSize = flush(mp3Buffer.array());
        if (outSize < 0) {
            throw new IOException("Error #" + outSize);
        }
        ((Buffer) mp3Buffer).limit(outSize);
        return mp3Buffer;
    }

    public void returnBuffer(ByteBuffer byteBuffer) {
        if (byteBuffer != null) {
            byteBufferPool.put(byteBuffer);
        }
    }

    private static int getMp3BufferSize(int samples) {
        // Example: 1152 samples give 7200 + 1152 * 2 * 1.25 = 10080 bytes.
        return (int) (7200 + samples * 2 * 1.25);
    }

    private native void init(int inSampleRate, int channels, int outSampleRate, int quality, int mp3BufferFormat);
    private native int encode(short[] bufferLeft, int bufferLeftOffset, short[] bufferRight, int bufferRightOffset, int samples, byte[] mp3Buffer);
    private native int flush(byte[] mp3Buffer);
    public native void close();
}
