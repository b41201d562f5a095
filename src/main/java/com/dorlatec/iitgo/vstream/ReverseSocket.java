/*
 * Builds a tunnel to a remote desktop host by connecting to the master host on port 443, either
 * directly or through an HTTP CONNECT proxy. It then runs a hello exchange before a SOCKS5
 * negotiation. The constructor copies connection settings from the environment, runs Init, and
 * then clears the reverse host, port and certificate in the environment. Init wraps the socket
 * streams in FakeSSLInputStream and FakeSSLOutputStream for the SOCKS5 greeting, optional RSA
 * authentication, and a CONNECT request by domain name. GetSocket hands out the resulting socket
 * wrapped in FakeSSLSocket.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import cz.msebera.android.httpclient.extras.Base64;

import com.dorlatec.iitgo.crypt.RSAAlgorithm;
import com.dorlatec.iitgo.crypt.RSAPublicKey;
import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.rdesktop.rdesktop;
import com.dorlatec.iitgo.util.RDEnv;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Random;

class ReverseSocket
{
	private static final int DEBUG = 0;
	
	private String	masterHost;
	private String	rdHost;
	private short	rdPort;
	private String	certificate;
	private String	computerName;
	
	private byte	authType;
	
	private Socket	sock			= null;
	/**
	 * Read timeout in milliseconds; replaced by the environment timeout unless that value is -1.
	 */
	private int	sockTimeout		= 60000;
	private RDEnv env;
	
	private final short masterPort		= 443;
	/**
	 * Collects Proxy-Authenticate Basic lines from the proxy reply, with auth_count as the next
	 * free slot, so there is room for ten lines.
	 */
	private String	AUTH_S[]		= new String[10];
	private int	auth_count 	=  0;
	
	ReverseSocket(Socket socket, RDEnv environment) throws IOException
	{
		env = environment;
        sock = socket;
        
        int env_timeout = (int)env.getTimeout();
        if(env_timeout != -1)
        {
        	sockTimeout = env_timeout;
        	
        	//Set timeout for socket
        	if(sock != null)
        	{
        		// Only a socket passed in is adjusted here; a socket that Init creates gets
        		// sockTimeout applied there.
        		if(sock.getSoTimeout() != env_timeout)
        		{
        			sock.setSoTimeout(sockTimeout);
        		}
        	}
        }
        
		masterHost		= env.connectionInfo.host;
		rdHost 			= env.connectionInfo.reverseHost;
		rdPort			= (short)env.connectionInfo.reversePort;
		certificate		= env.connectionInfo.certificate;
		computerName	= env.connectionInfo.computerName;
		authType 		= env._CENTRAL_CHANNEL_TYPE;
		
		// Init must run after the fields above are set, because it reads the host, port,
		// certificate and computer name from them.
		Init();
		
		//Reset reverse socket information
		env.connectionInfo.reverseHost	= null;
		// If Init throws, the constructor exits before these resets, so the environment keeps the
		// reverse settings.
		env.connectionInfo.reversePort	= -1;
		env.connectionInfo.certificate 	= null;
	}
	
	ReverseSocket(RDEnv environment) throws IOException
	{
		this(null, environment);
	}
	
	private void CONNECT(OutputStream out) throws IOException, Exception
	{
		//build auth
		String username = SOCK_CHANNEL.proxyUsername;
		String password = SOCK_CHANNEL.proxyPassword;
		String credentials = username+":"+password;
		// Base64.DEFAULT ends the text with a newline, for example "user:pass" gives
		// "dXNlcjpwYXNz\n". BuildConnectionString strips that newline.
		String encode = Base64.encodeToString(credentials.getBytes(), Base64.DEFAULT);
		encode = BuildConnectionString(encode);

		out.write(encode.getBytes());
	}
	
	private String BuildConnectionString(String Encode) throws Exception
	{
		// Drops the final character, the newline added by the encoder. The credentials always
		// contain ":", so the encoded text is never empty.
		Encode = Encode.substring(0, Encode.length() - 1);
		String CONNECT = "CONNECT " + masterHost + ":" + masterPort + " HTTP/1.0\r\n";
		if ((Encode != null) && (Encode.length() > 0))
		{
			CONNECT += "Authorization: Basic " + Encode + "\r\n";
			CONNECT += "Proxy-authorization: Basic " + Encode + "\r\n";
		}
		CONNECT += "\r\n"; // end of headers
		return CONNECT;
	}
	
	/**
	 * Reads header lines until the blank line that ends them. For "HTTP/1.0 200 CONNECTION
	 * ESTABLISHED", the text from the first space is trimmed to "200 CONNECTION ESTABLISHED",
	 * giving code 200. Any exception is printed, and the code found so far is returned, or -1.
	 */
	private int ReadPROXYResponse(DataInputStream reader) throws IOException
	{
		String line = "-1";
		int code = -1;
		try
		{
			while (line.length() > 0)
			{
				line = reader.readLine();	
				// Upper-casing makes the status and header matches case-insensitive.
				line = line.toUpperCase();
				if (line.indexOf("HTTP/1.") != -1)
				{
					line = line.substring(line.indexOf(" "));
					line = line.trim();
					String status = line.substring(0, line.indexOf(" "));
					code = new Integer(status).intValue();
				}
				if (line.indexOf("PROXY-AUTHENTICATE: BASIC") != -1)
				{
					AUTH_S[auth_count++] = line;
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return code;
	}

	private void Init() throws IOException
	{
		try
		{
			if(sock == null)
			{
				Log.e("UDPSocket", "Creating ReverseSocket");	
				// Status 1 or 2 routes through the proxy. The returned code is not checked, and
				// the handshake below runs on this socket either way.
				if (rdesktop.proxyStatus == 2 || rdesktop.proxyStatus == 1)
				{
					sock = new Socket(SOCK_CHANNEL.proxyHost, SOCK_CHANNEL.proxyPort);
					// A one-byte buffer keeps the reader from pulling bytes past the proxy
					// headers, leaving them for the handshake, which reads the raw socket stream.
					DataInputStream reader = new DataInputStream(new BufferedInputStream(sock.getInputStream(), 1));
					OutputStream out = sock.getOutputStream();
					try
					{
						CONNECT(out);
						ReadPROXYResponse(reader);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else 
				{
					// Each close of this socket first calls rdesktop.printStack.
					sock = new Socket(masterHost, masterPort) {
						@Override
						public void close() throws IOException {
							rdesktop.printStack();
							super.close();
						}
					};
				}
				
				Log.d(Config.TAG, "ReverseSocket timeout: " + sockTimeout);
				sock.setSoTimeout(sockTimeout);
			}
			
			FakeSSLInputStream IN = new FakeSSLInputStream(sock, sock.getInputStream());
			FakeSSLOutputStream OUT = new FakeSSLOutputStream(sock.getOutputStream());
			
			// The handshake uses the raw streams and must finish before any SOCKS5 bytes go
			// through the wrapped streams.
			DoFakeSSLHandshake(sock.getInputStream(), sock.getOutputStream());
			
			int socksVersion, nMethods;
			byte buffer[] = new byte[64];
			byte reply[] = new byte[64];
			
			//Now starting SOCKS5 channel setup
			socksVersion = 5; 		//SOCKS5
			// The greeting offers no-auth and the common server authentication. The second reply
			// byte names the method the server picked.
			nMethods = 2;	//2 methods
			
			buffer[0] = (byte)socksVersion;
			buffer[1] = (byte)nMethods;
			buffer[2] = RDEnv.SOCKS5_AUTH_NOAUTH; //NO AUTH
			buffer[3] = RDEnv.SOCKS5_AUTH_COMMON;	//Server Authentication

			OUT.write(buffer, 0, 4);
			IN.read(reply, 0, 2);
			if(reply[1] == RDEnv.SOCKS5_AUTH_COMMON)
			{
				if(!Authenticate(IN, OUT))
				{
					throw new IOException("ReverseSocket: AUTH FAILED");
				}
			}
			else
			if(reply[1] == RDEnv.SOCKS5_AUTH_NOAUTH)
			{
				Log.d(Config.TAG, "ReverseSocket: NO AUTH ACCEPTED");
			}
			else
			{
				throw new IOException("ReverseSocket: NO ACCEPTABLE METHODS");
			}
					
			//Now reverse the REMOTE DESKTOP connection
			byte host[] = rdHost.getBytes();
			// The request is 4 header bytes, a length byte, the name and 2 port bytes. A 12-byte
			// host gives a 19-byte request, and index ends at 19.
			buffer = new byte[7 + host.length];
			buffer[0] = 0x05;										//Socks5
			buffer[1] = 0x01; 										//CONNECT code
			buffer[2] = 0x00;										//Reserved
			buffer[3] = 0x03;										//Domain names
			buffer[4] = (byte)(host.length); 					//Domain name length
			System.arraycopy(host, 0, buffer, 5, host.length);
			int index = 5 + host.length;	
			// The port goes out big-endian: 3389 is sent as 0x0D, 0x3D. Masking gives the right
			// bytes even when the short holds a port above 32767 as a negative value.
			buffer[index++] = (byte)((rdPort>>8) & 0xff);
			buffer[index++] = (byte)(rdPort & 0xff);
			
			printArray("Request", buffer, 0, index);
			OUT.write(buffer, 0, index);
			IN.read(reply, 0, 4);
			
			printArray("Response", reply, 0, 4);
			
			// The second reply byte is the SOCKS5 status; 0 means success, and any other value
			// goes into the exception message.
			if(reply[1] == (byte)0x00)
			{
				//Connection established
			}
			else
			{
				throw new IOException("SockStream: FAILED TO CONNECT " + reply[1]);
			}
					
			//This cruft is here only to read the remaining sequence
			//so that there is no remaining unread data in the stream
			switch(reply[3])
			{
				//IPv4 address
				case 0x01:
				{
					//Just read the next 4 bytes, the address is not needed
					IN.readInt();
					
					// A 2-byte port follows the 4-byte address.
					IN.readShort();
				}
				break;
				
				case 0x03:
				{
					// The domain form is a length byte, the name, then a 2-byte port.
					int size = IN.readByte();
					byte name[] = new byte[size];
					IN.read(name);
					IN.readShort();
				}
				break;
			}
		}
		catch(Exception e)
		{
			// On any failure, the socket, even one passed in, is closed and dropped before
			// rethrowing, so the constructor fails as well.
			if(sock != null)
			{
				sock.close();
				sock = null;
			}
			throw e;
		}
	}
	
	private static String array2String(byte[] a)
	{
		if(a == null)
		{
			return "{null}";
		}
		
		return array2String(a, 0, a.length);
	}
	
	/**
	 * Formats bytes as unpadded hex, so bytes 5 and 255 give "{0x5,0xff}".
	 */
	private static String array2String(byte[] a, int offset, int len)
	{
		StringBuilder sb = new StringBuilder();
		sb.append('{');

		boolean first = true;

		for (int i = offset; i < offset + len; i++)
		{
			if (!first)
			{
				sb.append(',');
			}
			else
			{
				first = false;
			}
			sb.append("0x");
			sb.append(Integer.toHexString(a[i] & 0xFF));
		}

		sb.append('}');
		return sb.toString();
	}
	
	Socket GetSocket()
	{
		// Each call wraps the same underlying socket in a new FakeSSLSocket.
		return new FakeSSLSocket(sock);
	}
	
	/**
	 * The server sends the modulus and exponent, each after an unsigned length byte. The encrypted
	 * computer name and certificate are sent back in the same length-prefixed form. Of the
	 * two-byte reply, only the second byte decides the result.
	 */
	private boolean Authenticate(FakeSSLInputStream IN, FakeSSLOutputStream OUT) throws IOException
	{
		//Get the modulus
		int len = IN.readUnsignedByte();
		byte modulus[] = new byte[len];
		IN.read(modulus);
		
		//Get the exponent
		len = IN.readUnsignedByte();
		byte exponent[] = new byte[len];
		IN.read(exponent);
		
		//Generate public key
		RSAPublicKey Key = new RSAPublicKey(modulus, exponent);
		
		//Encrypt computername + certificate
		MessageDigest md = null;
		try
		{
			// If MD5 is unavailable, the warning is logged and md stays null when passed to the
			// encryption.
			md = MessageDigest.getInstance("MD5");
		}
		catch(Exception e)
		{
			Log.w(Config.TAG, e);
		}
		byte[] enc_comp = RSAAlgorithm.publicKeyEncrypt(computerName.getBytes(), Key, md);
		byte[] enc_cer = RSAAlgorithm.publicKeyEncrypt(certificate.getBytes(), Key, md);
		
		//Now actually send the authentication info back
		byte LEN[] = new byte[1];
		// Only the low 8 bits of each encrypted length are sent.
		LEN[0] = (byte)enc_comp.length;
		OUT.write(LEN);
		OUT.write(enc_comp);
		
		LEN[0] = (byte)enc_cer.length;
		OUT.write(LEN);
		OUT.write(enc_cer);
		
		//Validation: skip the first byte, the second one is the result
		IN.readByte();
		if(IN.readUnsignedByte() == 0)	//0 is "AUTH_OK"
		{
			return true;
		}
		
		return false;
	}
	
	private void DoFakeSSLHandshake(InputStream in, OutputStream out) throws IOException
	{
		//Now do the fake SSL handshake
		byte CLIENT_HELLO[] =
		{ 
			0x16, 0x03, 0x01, 0x00, 0x73, 0x01, 0x00, 0x00, 0x6F, 0x03, 0x01,                        //0 - 10
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,                        //11 - 21
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,                        //22 - 32
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x20,   //SESSION ID BEGINS AT 44     //33 - 43
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,                        //44 - 54
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,                        //55 - 65
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,                              //66 - 75
			0x00, 0x28, 0x00, 0x39, 0x00, 0x38, 0x00, 0x35, 0x00, 0x33, 0x00,                        //76 - 86
			0x32, 0x00, 0x04, 0x00, 0x05, 0x00, 0x2F, 0x00, 0x16, 0x00, 0x13,                        //87 - 97
			(byte)0x82, (byte)0x81, 0x00, 0x0A, 0x00, 0x15, 0x00, 0x12, (byte)0x82, (byte)0x81, 0x00,     //98 - 108
			0x09, 0x00, 0x64, 0x00, 0x62, 0x00, 0x03, 0x00, 0x06,                                    //109 - 117
			0x01, 0x00,                                                                              //118 - 119
		};
		
		// 0x8a is 138 bytes, all of which must arrive.
		byte SERVER_HELLO[] = new byte[0x8a];
		
		//Get time
		long time = (new Date()).getTime();
		
		// The low 32 bits of the current time in milliseconds fill bytes 11 to 14.
		CLIENT_HELLO[11] = (byte)((time >> 24) & 0xff);
		CLIENT_HELLO[12] = (byte)((time >> 16) & 0xff);
		CLIENT_HELLO[13] = (byte)((time >> 8) & 0xff);
		CLIENT_HELLO[14] = (byte)((time) & 0xff);
		
		//Generate 28 bytes random, mirrored into the session id
		Random rand = new Random();
		// Positions 0 to 3 keep the time bytes and 4 to 31 get random bytes. Each byte is copied
		// to 75 minus i, so byte 11 lands at 75 and byte 42 at 44.
		for(int i = 0; i < 32; i++)
		{
			if(i > 3)
				CLIENT_HELLO[11 + i] = (byte)rand.nextInt();
			
			CLIENT_HELLO[75 - i] = CLIENT_HELLO[11 + i];
		}
		
		//Send out the client hello
		out.write(CLIENT_HELLO);
		
		//Now get the SERVER HELLO response
		int len_r = 0, n;
		// Stops once 138 bytes are in, or when read returns zero or less at end of stream.
		while(len_r < SERVER_HELLO.length && (n = in.read(SERVER_HELLO, len_r, SERVER_HELLO.length - len_r)) > 0)
			len_r += n;
		
		if(len_r != SERVER_HELLO.length)
			throw new IOException("Error receiving SERVER HELLO, received " + len_r + " bytes");
		
		// The reply must echo the time bytes, byte 43 and the first four bytes of the mirrored
		// block, which hold client bytes 42 down to 39.
		if(memcmp(CLIENT_HELLO, 11, SERVER_HELLO, 11, 4) != 0 ||
				CLIENT_HELLO[43] != SERVER_HELLO[43] ||
				memcmp(CLIENT_HELLO, 44, SERVER_HELLO, 44, 4) != 0
		)
			throw new IOException("invalid fake SERVER HELLO");
		
		// 0x30 is 48 bytes starting at offset 90, so bytes 90 to 137, the end of the reply, are
		// reversed in 24 swaps.
		int reversed_len = 0x30;
		byte temp;
		
		//Everything is good, now reverse bytes 90 - 137 of the server hello
		for(int i = 0; i < reversed_len/2; i++)
		{
			temp = SERVER_HELLO[79 + 11 + i];
			SERVER_HELLO[79 + 11 + i] = SERVER_HELLO[79 + 11 + reversed_len - i - 1];
			SERVER_HELLO[79 + 11 + reversed_len - i - 1] = temp;
		}
		
		// Sends the last 59 bytes, offsets 79 to 137, including the reversed block.
		out.write(SERVER_HELLO, 79, 59);
	}
	
	/**
	 * Compares signed bytes and returns -1, 0 or 1 at the first difference; the callers here only
	 * test for 0.
	 */
	private int memcmp(byte[] a1, int offset1, byte[] a2, int offset2, int size)
	{
		int result = 0;
		for(int i = 0; i < size; i++)
		{
			if(a1[offset1 + i] < a2[offset2 + i])
			{
				result = -1;
				break;
			}
			else if(a1[offset1 + i] > a2[offset2 + i])
			{
				result = 1;
				break;
			}
		}
		return result;
	}

	/**
	 * The empty body means the Request and Response dumps produce no output.
	 */
	private void printArray(String header, byte[] array, int offset, int size)
	{
	}
}
