/*
 * Runs as a reader thread that copies raw bytes from the connection into a private pipe, then
 * parses them as packets of one type byte (1 plain, 2 encrypted), a 4-byte big-endian length and
 * the payload. Whole payloads, decrypted with the cipher from SetCipher when the type is 2, are
 * written to the piped stream the caller supplied. The loop ends on end of stream, a read error or
 * when env.thread_stopper.m_locked becomes 0; on exit it closes both ends of that pipe and sets
 * m_locked to 0, which also stops any other thread polling the same stopper.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.crypt.Cipher;
import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.util.RDCOMMMutex;
import com.dorlatec.iitgo.util.RDEnv;
import com.dorlatec.iitgo.util.RDPipedInputStream;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Date;

class IN_SSOCK_STREAM extends Thread {
	
	/**
	 * Payload bytes still missing from leftover_buf; 0 together with a non-null leftover_buf means
	 * a complete packet waits to be delivered.
	 */
	private int leftover = 0;
	/**
	 * The packet being assembled; null between packets.
	 */
	private byte[] leftover_buf;
    private InputStream is;  
	private PipedOutputStream internalOut ;
	private PipedOutputStream bufferPipeOut ;
	private DataInputStream packetIn;
	private RDPipedInputStream bufferPipe ;
    private int packet_type = 0;
    private Cipher _cipher;
    private RDPipedInputStream _internal_is;
    private RDEnv env;
    
    private int total_bytes = 0;
    private long mStartTime;
    private long mLastUpdate;
	private int mLastBytes = 0;
    
    private int pipe_size = 0;
    
    private RDCOMMMutex mutex = new RDCOMMMutex();
    
    /**
     * Size of each raw socket read and of the parse buffer; the intermediate pipe is twice this,
     * 280000 bytes.
     */
    private int BUFSIZE = 140*1000 ;

    private boolean eof = false;
    
    public IN_SSOCK_STREAM(RDPipedInputStream in, InputStream is, RDEnv env_) throws IOException
    {
        env = env_;
		eof = false;
	    pipe_size = BUFSIZE*2; 
        
        internalOut = new PipedOutputStream();
        internalOut.connect(in);
        this._internal_is = in;

        this.is = is; 
        bufferPipe = new RDPipedInputStream(pipe_size);
        bufferPipeOut = new PipedOutputStream(bufferPipe);
        packetIn =  new DataInputStream(new BufferedInputStream(bufferPipe,BUFSIZE));      
        mLastUpdate = 0;
        mLastUpdate = new Date().getTime();
    }
    
    
    /**
     * Must be set before the first encrypted packet is parsed, otherwise CleanBuffer throws.
     */
    public void SetCipher(Cipher c) { _cipher = c; }

    private final static byte S2C_PLAIN_PACKET = 1;

    private final static byte S2C_ENCRYPTED_PACKET = 2;

    public void run() {
    	
        Log.d(Config.TAG, "IN_SSOCK_STREAM: start");

		byte buf [] = new byte[BUFSIZE] ;
		
        try {	        
             
		 	while ( ! eof ) {

	       		   // Checked before each read so a stop request from another thread ends the loop.
	       		   synchronized(env.thread_stopper)  {
	                    if ( env.thread_stopper.m_locked == 0 )
	                        break;
	               }
		       
	               int bytes_read = 0 ;
	               
		           try {
		               bytes_read = is.read(buf, 0 , BUFSIZE );
		               if ( bytes_read < 0 ) eof = true;
		           } catch (EOFException e) {
		               Log.d(Config.TAG, "EOFException thrown reading from socket: " + e.toString());
		               eof = true;
		           } catch (IOException e) {
		               // A read error leaves the loop at once, while end of stream still lets
		               // CleanBuffer handle what is already buffered.
		               Log.d(Config.TAG, "IOException thrown reading from socket: " + e.toString());
		               eof = true;
		               break;
		           }
		           total_bytes += bytes_read;
		               
	               if ( bytes_read > 0 ) {
	            	   bufferPipeOut.write(buf , 0 , bytes_read );
	               } else {
	            	   // Nothing arrived, so sleep briefly instead of spinning.
	            	   sleep(1);
	               }
	                      
	               // Parses everything buffered after every read, so payloads are delivered in
	               // arrival order.
	               CleanBuffer();
	        }
        } catch (Exception e) {
        	Log.w(Config.TAG, e);
        } catch(OutOfMemoryError e) {
        	Log.w(Config.TAG, e);
        } finally {
        		try {
					internalOut.close();
				} catch (IOException e1) {
				}
                try {
                    _internal_is.close();
                } catch(IOException e) { }
           }
        
        notify_close();
        
        Log.d(Config.TAG,"IN_SSOCK_STREAM: stop");

    }
    
    /**
     * Delivers each payload once complete, and parses a header only when more than 5 bytes are
     * buffered so readUnsignedByte and readInt never block mid-header. E.g. a header of type 2 and
     * length 300 allocates 300 bytes; reads fill it at offset 300 - leftover until leftover
     * reaches 0, and the next pass decrypts and writes it.
     */
    private void CleanBuffer() throws IOException, Exception    
    {

        try {
	
	    	// Keeps going while raw data remains, or while a finished packet is still undelivered.
	    	while (av()>0 || leftover==0 && leftover_buf!=null) 
	        {
	        
	            int bytes_read = 0 ;
		        		            		            
	            if ( leftover == 0 ) {
	                
	                if ( leftover_buf != null ) {
	                    
	                    if ( packet_type == S2C_ENCRYPTED_PACKET ) {
	                    	if (_cipher != null)
	                    		leftover_buf = _cipher.decrypt(leftover_buf);
	                    	else
	                    		throw new IOException("IN_SSOCK_STREAM error: cipher is not initialized");
	                    }
	
	                    internalOut.write(leftover_buf , 0 , leftover_buf.length );
	                   
	                    if( eof ) { return; }
	                    
	                    leftover_buf = null;
	                    
	                }
	                
	                // Type byte plus 4-byte length take 5 bytes; a partial header stays in the
	                // pipe for a later pass.
	                if ( av() <= 5 ) {break;}
		            
	                packet_type = packetIn.readUnsignedByte();
	                   
	                if ( packet_type == S2C_PLAIN_PACKET || packet_type == S2C_ENCRYPTED_PACKET ) {
	                    // ok
	                } else {
	                	throw new IOException("IN_SSOCK_STREAM error: packet type - "+packet_type);
	                }
	                
	                leftover = packetIn.readInt();
	                
	                if ( leftover < 0 ) {
	                	throw new IOException("IN_SSOCK_STREAM error: packet length - "+leftover);
	                }
	                
	                leftover_buf = new byte[leftover];               
	              
	            }
	       
	            // Reads only what is buffered, at most the missing count, so a packet split across
	            // socket reads is assembled over several passes.
	            if ( av() > 0 && leftover>0) {                 
		            bytes_read = packetIn.read(leftover_buf,leftover_buf.length-leftover,leftover);
	            }
	            leftover = leftover - bytes_read ;

	        }
        } catch (Exception e) {
           	Log.w(Config.TAG, e);
        	throw e;
        } 
        
    }
    
    /**
     * Counts bytes held in packetIn's buffer and its pipe, not on the socket.
     */
    private int av() throws IOException {
        return packetIn.available();
    }
    
    private void notify_close()
    {
        synchronized(env.thread_stopper)  {
            env.thread_stopper.m_locked = 0;
        }
    }
    
    private long progress(int total_bytes) throws Exception
    {
    	if (env.SPEED == 0) {
    		return 0;
    	}
    	long speed = 0;
    	long now = new Date().getTime();
    	if ((now - mLastUpdate) > 1000) {
    		float delta_t = (float) (now - mLastUpdate) / 1000.0f;
    		float delta_data = total_bytes - mLastBytes;
    		float delta_speed = delta_data / delta_t;
    		mLastUpdate = now;
    		mLastBytes = total_bytes;
    		speed = (long) delta_speed;
    	}
    	return speed;
    }
}
