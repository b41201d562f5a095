/*
 * Sends outgoing data to the connection as packets of one type byte (1 plain, 2 encrypted once
 * SetCipher has supplied a cipher), a 4-byte big-endian length and the payload. The constructor
 * first writes a 2-byte opening of the plain type and env._CENTRAL_CHANNEL_TYPE. run loops reading
 * from the input pipe and framing each read, while write frames whatever is available once; both
 * use writeInt with the shared intBytes array. When run ends it sets env.thread_stopper.m_locked
 * to 0, the flag the reader thread also watches.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.crypt.Cipher;
import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.util.RDEnv;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

class OUT_SSOCK_STREAM extends Thread {
    
     protected  InputStream is;
     private OutputStream os;    
     private RDEnv env;
     private Cipher _cipher; 
     private int total_bytes = 0;
    /**
     * Collects one whole packet so run hands it to the socket in a single write.
     */
    private ByteArrayOutputStream baos = new ByteArrayOutputStream(RDEnv.INMAX*2);
    byte[] intBytes = new byte[4];
    private final static byte C2S_PLAIN_PACKET = 1;
    private final static byte C2S_ENCRYPTED_PACKET = 2;
    private final static byte C2S_PROTOCOL_OSCILLATOR = 4;

        
    OUT_SSOCK_STREAM(OutputStream pipeOut, InputStream pipeIn , OutputStream socketOut, RDEnv env_) throws IOException {
        env = env_;
        is = pipeIn;
        os = socketOut;
        os.write(new byte[] { C2S_PLAIN_PACKET,  env._CENTRAL_CHANNEL_TYPE } );
    }
    
    public void SetCipher(Cipher c) { _cipher = c; }

    public void run() {

        byte buf [] = new byte[RDEnv.INMAX] ;
        int bytes_read = 0 ;
        int packet_size = 0 ;

        Log.d(Config.TAG,"OUT_SSOCK_STREAM: start");
        
        try {
 
	        while ( true  ) {
	          
	               // Polled once per packet; is.read below can block, so a stop is only noticed
	               // after the next read returns.
	               synchronized(env.thread_stopper)  {
	                    if ( env.thread_stopper.m_locked == 0 )
	                        break;
	               }
	               
                   baos.reset();
	        
		           //////////////////////////////////
	               // read data
	               //////////////////////////////////
		           
	               bytes_read = is.read(buf);
	               
	               // The encrypted array replaces buf, and its length rather than bytes_read
	               // becomes the packet length.
	               if (_cipher != null) { 
	            	   buf = _cipher.encrypt(buf, 0 , bytes_read);
	            	   
	                   baos.write(C2S_ENCRYPTED_PACKET);           
	                   packet_size = buf.length;
	                   total_bytes += 1;
	               } else {
	                   baos.write(C2S_PLAIN_PACKET);
	                   packet_size = bytes_read;
	               }
	               
	               writeInt(baos,packet_size);
	               total_bytes += 4;

	               // E.g. 10 plain bytes give 1, then 0 0 0 10, then the 10 bytes: 15 bytes in one
	               // write.
	               baos.write(buf,0,packet_size);         // to packet
	               os.write(baos.toByteArray());
	               os.flush();
	               total_bytes += packet_size;

	        }
        } catch (Exception e) {
        	Log.w(Config.TAG, e);
        	if (is != null) {
	  			try {
					is.close();
				} catch (IOException e1) {
				}
		    }
        }
        notify_close();
        Log.d(Config.TAG,"OUT_SSOCK_STREAM: stop");
    }

    
    /**
     * Frames at most RDEnv.INMAX of the bytes available right now and does nothing when none are.
     * Unlike run, it writes type, length and payload as separate calls and leaves flushing to the
     * caller.
     */
    public void write() throws Exception {

        byte buf [] ;
        int bytes_read = 0 ;
        int packet_size = 0 ;
 
        Log.d(Config.TAG,"OUT_SSOCK_STREAM: write");
      
        try {
           
               bytes_read = is.available();
               
               if ( bytes_read > 0 ) {

	               packet_size = bytes_read > RDEnv.INMAX ? RDEnv.INMAX : bytes_read;
	               
	               buf = new byte[packet_size];
	
	               is.read(buf, 0 , packet_size );
	               
	               Log.d(Config.TAG,"OUT_SSOCK_STREAM: write packet size: " + packet_size ) ;
	               
	               byte [] payload = buf;
		           
	               if (_cipher != null) { 
	            	   payload = _cipher.encrypt(buf);
	            	   os.write(C2S_ENCRYPTED_PACKET);
	               } else {
	                   os.write(C2S_PLAIN_PACKET);
	               }
	               
	               writeInt(os, payload.length);        
	               os.write(payload,0,payload.length);         
	
	          }
	    } catch (Exception e) {
	    	Log.w(Config.TAG, e);
	    	throw e;
	    	
	    } 
    }

    private void notify_close()
    {
        synchronized(env.thread_stopper)  {
            env.thread_stopper.m_locked = 0;
        }
    }
    
    /**
     * High byte first, the order DataInputStream.readInt uses on the reading side.
     */
    private void writeInt(OutputStream os,int v) throws IOException {
        intBytes[0] = (byte)(v >>> 24);
        intBytes[1] = (byte)(v >>> 16);
        intBytes[2] = (byte)(v >>> 8);
        intBytes[3] = (byte)v;      
        os.write(intBytes);
    }

    private int readInt(InputStream in) throws IOException {
        int startIndex=0;
        while (startIndex<4){
            int read=in.read(intBytes, startIndex, 4-startIndex);
            if (read<=0) throw new EOFException("EOF reading int");
            startIndex=startIndex+read;
        }
        return ((intBytes[0] & 0xff) << 24) |
        ((intBytes[1] & 0xff) << 16) |
        ((intBytes[2] & 0xff) << 8) |
        (intBytes[3] & 0xff);
    }
}
