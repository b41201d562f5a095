/*
 * Wraps every write in records shaped like TLS application-data records (type 0x17, version 3.1),
 * splitting the data into chunks of at most 65527 bytes. Each record carries a padding-count byte
 * and random filler so its length field is a multiple of 8, in the layout FakeSSLInputStream
 * strips. Every chunk is flushed to the wrapped stream as soon as it is written.
 */
package com.dorlatec.iitgo.vstream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class FakeSSLOutputStream extends OutputStream {
    private static final int NUMBER_OF_BITS_IN_A_BYTE = 8;

    private static final short MASK_TO_BYTE = 255;

    private static final int SIZE_OF_AN_INT_IN_BYTES = 4;

    /**
     * 65535 minus 8, so a chunk plus up to 8 bytes of padding still fits the 16-bit length field;
     * the largest chunk, 65527, gets padding 1 and length 65528.
     */
    private static final int MAX_FAKE_SSL_BUF = ((1 << (NUMBER_OF_BITS_IN_A_BYTE * 2)) - 1) - 8;

    private OutputStream _ch;

    private byte[] _header;

    private Random _generator;

    public FakeSSLOutputStream(OutputStream out) {
        _ch = out;
        // 5 header bytes plus up to 8 for the padding-count byte and filler; bytes 3 to 12 are
        // rewritten for each record.
        _header = new byte[5 + 8];
        _header[0] = 0x17;
        _header[1] = 3;
        _header[2] = 1;
        _generator = new Random();
    }

    public void close() throws IOException {
        _ch.close();
    }

    public void flush() throws IOException {
        _ch.flush();
    }

    public void write(byte[] b) throws IOException {
        this.send_padded(b, 0, b.length);
    }

    public void write(byte[] b, int offset, int length) throws IOException {
        this.send_padded(b, offset, length);
    }

    /**
     * Sends only the low byte: writeInt stores the int little-endian, so index 0 holds bits 0 to
     * 7.
     */
    public void write(int b) throws IOException {
        byte[] unsigned_int = new byte[SIZE_OF_AN_INT_IN_BYTES];
        writeInt(unsigned_int, b);
        this.send_padded(unsigned_int, 0, 1);
    }

    // /////////////////////////
    // private
    // /////////////////////////

    private void send_padded(byte[] b, int offset, int length)
            throws IOException {
        int consumed = 0;
        int bytes_left = length;
        while (bytes_left > 0) {
            // process chunk-by-chunk
            int chunk_size = Math.min(MAX_FAKE_SSL_BUF, bytes_left);
            // calc padding
            int padding = 8 - (chunk_size % 8);
            if (padding == 0)
                padding = 8;
            // build the TLS header
            int packet_length = chunk_size + padding;
            // The length counts the padding-count byte, the filler and the payload; a 13-byte
            // chunk gets padding 3 (count byte plus two random bytes) and length 16, written high
            // byte first.
            _header[3] = (byte) ((packet_length >> NUMBER_OF_BITS_IN_A_BYTE) & MASK_TO_BYTE);
            _header[4] = (byte) (packet_length & MASK_TO_BYTE);
            // build the fake-TLS header
            _header[5] = (byte) padding;
            // Writes padding minus one random bytes after the count byte, since the count byte
            // itself is part of the padding.
            for (int i = 0; i < padding - 1; i++)
                _header[i + 6] = (byte) _generator.nextInt();
            // send header
            _ch.write(_header, 0, 5 + padding);
            // send chunk
            _ch.write(b, consumed, chunk_size);
            _ch.flush();
            // prepare vars for next chunk
            bytes_left -= chunk_size;
            consumed += chunk_size;
        }
    }

    private static void writeInt(byte[] buf, int i) {
        buf[0] = (byte) (i & MASK_TO_BYTE);
        buf[1] = (byte) ((i >> NUMBER_OF_BITS_IN_A_BYTE) & MASK_TO_BYTE);
        buf[2] = (byte) ((i >> (NUMBER_OF_BITS_IN_A_BYTE * 2)) & MASK_TO_BYTE);
        buf[3] = (byte) ((i >> (NUMBER_OF_BITS_IN_A_BYTE * 3)) & MASK_TO_BYTE);
    }

    private static int readInt(byte[] buf) {
        int result = buf[0] & MASK_TO_BYTE;
        result |= (buf[1] & MASK_TO_BYTE) << NUMBER_OF_BITS_IN_A_BYTE;
        result |= (buf[2] & MASK_TO_BYTE) << (NUMBER_OF_BITS_IN_A_BYTE * 2);
        result |= (buf[3] & MASK_TO_BYTE) << (NUMBER_OF_BITS_IN_A_BYTE * 3);
        return result;
    }
}
