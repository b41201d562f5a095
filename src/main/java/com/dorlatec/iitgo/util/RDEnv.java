package com.dorlatec.iitgo.util;

public class RDEnv {

	public static final String RDDir = "rdesktunnel";
	public static final int INITCONNECTION = 1;
	public static final int CONNECTIONINPROGRESS = 2;
	/**
	 * Values for ConnectionInfo.mode; ConnectionInfo tests DIRECT_MODE and REVERSE_MODE.
	 */
	public static final int DIRECT_MODE = 0;
	public static final int REVERSE_MODE = 1;
	public static final int TELEASSIST_MODE = 3;
	public static final int DIRECT_MODE_TELEASSIST = 4;
	public static final int DIRECT_MODE_UDP = 5;
	public static final int DIRECT_MODE_UDP_TELEASSIST = 6;
	public static final int BROADCAST_MODE = 7;

	public static final int REVERSE_CONNECT_MODE = 2;

	public static final int E_ANOTHERUSER = -101;
	public static final int E_DUPLICATE_PACKET = -102;
	public static final int E_NOPARAMS = -103;
	public static final int E_ERROR = -104;
	public static final int E_SERVER_ERROR = -105;
	public static final int E_NODATA = -106;
	public static final int C_DATA = -107;
	public static final int E_FAKE_DATA = -108;

	public static final byte SOCKS5_AUTH_NOAUTH = (byte) 0x00;
	public static final byte SOCKS5_AUTH_FILETRANSF = (byte) 0xfd;
	public static final byte SOCKS5_AUTH_COMMON = (byte) 0xfe;
	public static final String postStart = "&";
	public static final String postEnd = "&";
	/**
	 * Static, so every RDEnv shares this one value.
	 */
	public static int INMAX = 16384;
	public boolean bNoPragmaHeader = false;

	public ConnectionInfo connectionInfo = null;

	public boolean _SECURE = false;

	public byte encryptionAlgorithm;
	public byte _CENTRAL_CHANNEL_TYPE = SOCKS5_AUTH_COMMON;

	public int packet_id = 0;
	public RDCOMMMutex PIPE_SYNC = null;
	public RDCOMMMutex thread_stopper = null;

	public RDCOMMMutex CHANNEL_STATUS = null;
	public String CHANNEL_TYPE = new String("");

	public int SPEED = 0;
	public String sBaseURL;
	private String sUser;
	private String sCookie;
	private String sMachine;
	private long lStatus = 0;
	private int lMode = 0;
	private int BufferSize = 60000;
	private long timeout = -1;
	private long retryDelay = 5;
	private long retryNotResp = 10;
	private String sPragma;

	public RDEnv(String sMachine, int lMode, long lStatus, String sCookie, String sBaseURL, String sUser) {
		this.sMachine = sMachine;
		this.sCookie = sCookie;
		this.lMode = lMode;
		this.lStatus = lStatus;
		this.sBaseURL = sBaseURL;
		this.sUser = sUser;
		// Built once here and rebuilt by each GetPragma, so later changes to mode, status or
		// packet_id appear in the next string.
		MakePragma();
		encryptionAlgorithm = SOCKS5_AUTH_NOAUTH;
	}

	/**
	 * connectionInfo is cloned so edits to the copy leave the original alone.
	 */
	public RDEnv Clone() {
		RDEnv env = new RDEnv(this.sMachine, this.lMode, this.lStatus, this.sCookie, this.sBaseURL, this.sUser);
		env.setBufferSize(this.BufferSize);
		env.bNoPragmaHeader = this.bNoPragmaHeader;
		env.SPEED = this.SPEED;
		env.INMAX = this.INMAX;
		env.CHANNEL_STATUS = this.CHANNEL_STATUS;
		env._CENTRAL_CHANNEL_TYPE = this._CENTRAL_CHANNEL_TYPE;
		env.encryptionAlgorithm = this.encryptionAlgorithm;
		if (connectionInfo != null)
			env.connectionInfo = connectionInfo.clone();
		return env;
	}

	/**
	 * Machine PC1, mode 0, status 1, cookie K, user U and packet_id 3 give
	 * "no-cache,MACHINE=PC1,MODE=0,STATUS=1,AP_COOKIE=K,USER=U,PACKET_ID=3"; null values print as
	 * "null".
	 */
	public void MakePragma() {
		sPragma = new String("no-cache," + "MACHINE=" + sMachine + ",MODE=" + lMode + ",STATUS=" + lStatus
				+ ",AP_COOKIE=" + sCookie + ",USER=" + sUser + ",PACKET_ID=" + packet_id);
	}

	public String GetPragma() {
		MakePragma();
		return sPragma;
	}

	public String GetUser() {
		return sUser;
	}

	public String GetURL() {
		Long ctime = new Long(System.currentTimeMillis());
		String sTime = ctime.toString();
		String s;
		s = new String(sBaseURL + RDDir + "/" + sTime + ".rdsk");
		if (bNoPragmaHeader == true)
			s += "?" + GetPragma();
		return s;
	}

	public void setTimeout(long _timeout) {
		timeout = _timeout;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setMode(int nmode) {
		lMode = nmode;
	}

	public void setStatus(long Status) {
		lStatus = Status;
	}

	public void setBufferSize(int size) {
		BufferSize = size;
	}

	public void setRetryDelay(long _retryDelay) {
		retryDelay = _retryDelay;
	}

	public void setRetryNotResp(long _retryNotResp) {
		retryNotResp = _retryNotResp;
	}

	public int getMode() {
		return lMode;
	}

	public long getStatus() {
		return lStatus;
	}

	public int getBufferSize() {
		return BufferSize;
	}

	public long getRetryDelay() {
		return retryDelay;
	}

	public long getRetryNotResp() {
		return retryNotResp;
	}

}
