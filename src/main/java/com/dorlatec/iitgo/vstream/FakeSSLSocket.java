/*
 * Presents a Socket whose streams add and strip the record framing of FakeSSLOutputStream and
 * FakeSSLInputStream, while options, state queries and close go to the wrapped socket. The wrapper
 * object itself is never connected; only the inner socket carries traffic.
 */
package com.dorlatec.iitgo.vstream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

public class FakeSSLSocket extends Socket {
    private Socket _sock;

    FakeSSLSocket(Socket sock) {
        _sock = sock;
    }

    /**
     * Each call builds a new reader with its own record position, so one caller should keep a
     * single instance for the whole connection.
     */
    public InputStream getInputStream() throws IOException {
        return new FakeSSLInputStream(_sock, _sock.getInputStream());
    }

    public OutputStream getOutputStream() throws IOException {
        return new FakeSSLOutputStream(_sock.getOutputStream());
    }

    public int getSoLinger() throws SocketException {
        return _sock.getSoLinger();
    }

    public boolean getTcpNoDelay() throws SocketException {
        return _sock.getTcpNoDelay();
    }

    public int getSoTimeout() throws SocketException {
        return _sock.getSoTimeout();
    }

    /**
     * Closes the real connection first, then marks this wrapper closed.
     */
    public synchronized void close() throws IOException {
        _sock.close();
        super.close();
    }

    public void setSoTimeout(int timeout) throws SocketException {
        _sock.setSoTimeout(timeout);
    }

    public void setTcpNoDelay(boolean on) throws SocketException {
        _sock.setTcpNoDelay(on);
    }

    public void setSendBufferSize(int size) throws SocketException {
        _sock.setSendBufferSize(size);
    }

    public void setReceiveBufferSize(int size) throws SocketException {
        _sock.setReceiveBufferSize(size);
    }

    public boolean isConnected() {
        return _sock.isConnected();
    }

    public boolean isClosed() {
        return _sock.isClosed();
    }

}
