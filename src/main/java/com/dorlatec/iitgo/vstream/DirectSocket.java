/*
 * Holds one TCP socket for the direct connection, either adopting a socket passed in or opening a
 * new one to the user address and direct port from the environment's connection info. The
 * constructor applies the environment timeout (unless it is -1) before Init runs, so a new socket
 * gets that read timeout and an adopted one is only changed when its timeout differs.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.util.RDEnv;

import java.io.IOException;
import java.net.Socket;

class DirectSocket
{

    private Socket sock = null;
    
	/**
	 * Kept when the environment timeout is -1.
	 */
	private int sockTimeout = 60*1000;		//timeout in millisecs for socket
	private String rdHost;
	private int rdPort;
	
	DirectSocket(RDEnv env)	throws IOException {
		this(null, env);
	}
	
	DirectSocket(Socket sock, RDEnv env) throws IOException
	{
    	this.sock = sock;
    	int timeout = (int) env.getTimeout();
    	if(timeout != -1) {
		    this.sockTimeout = timeout;
        	if(sock != null && sock.getSoTimeout() != timeout) {
        		sock.setSoTimeout(sockTimeout);
        	}
    	}
    	this.rdHost = env.connectionInfo.userIpAddress;
    	this.rdPort = env.connectionInfo.directPort;
    	Init();
	}

	private void Init() throws IOException
	{
		// Only connects when no socket was adopted; a connect failure propagates out of the
		// constructor.
		if (sock == null) {
			try {
	    	    Log.e("UDPSocket", "Creating DirectSocket");
	    	    Log.d(Config.TAG, "DirectSocket timeout: " + sockTimeout);
	    	    sock = new Socket(rdHost, rdPort);
			} catch (IOException e) {
				throw e;
			}
	    	sock.setSoTimeout(sockTimeout);
		}
	}

	Socket GetSocket() { return sock; }

}
