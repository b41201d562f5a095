/*
 * Holds the parameters of one remote-desktop connection. createFromMap fills it from upper-case
 * string keys, readReverseInfo adds the reverse host, port and certificate from a stream, and
 * isValid and hasEnoughInfo decide whether it is usable for its mode. Missing values stay null for
 * strings and -1 for numbers, which is what those checks test. The object crosses Android
 * components as a Parcel, where writeToParcel and readFromParcel must handle the same fields in
 * the same order, and clone gives a field-by-field copy.
 */
package com.dorlatec.iitgo.util;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

public final class ConnectionInfo implements Parcelable, Cloneable {

	/**
	 * Builds an empty instance and lets readFromParcel overwrite every field, so the Parcel must
	 * have been produced by writeToParcel.
	 */
	public static final Parcelable.Creator<ConnectionInfo> CREATOR = new Parcelable.Creator<ConnectionInfo>() {
		@Override
		public ConnectionInfo createFromParcel(Parcel parcel) {
			ConnectionInfo connectionInfo = new ConnectionInfo();
			connectionInfo.readFromParcel(parcel);
			return connectionInfo;
		}

		@Override
		public ConnectionInfo[] newArray(int size) {
			return new ConnectionInfo[size];

		}
	};
	public String baseUrl;
	public String host;
	/**
	 * Compared with the RDEnv mode constants; -1, like the other -1 defaults below, means not
	 * supplied and makes isValid false.
	 */
	public int mode = -1;
	public int DEBUG = -1;
	public int sessionTimeout = -1;
	public String sessionId;
	public int webPort = -1;
	public int directPort = -1;
	public String userIpAddress;
	public String userMacAddress;
	public int tryUdp = -1;
	public String version;
	public String portal;
	public String lang;
	public String computerName;
	public String username;
	public String passwordParam;
	public String certificate;
	public String reverseHost;
	public int reversePort = -1;
	public boolean tryDirect = true;
	public TypeOfConnection typeOfConnection = TypeOfConnection.UNKNOWN;

	/**
	 * Returns null for a null map. Absent keys keep the null or -1 default, and numeric values
	 * that do not parse, such as MODE=abc, also fall back to -1. certificate, reverseHost and
	 * reversePort are not set here because readReverseInfo supplies them.
	 */
	public static ConnectionInfo createFromMap(Map<String, String> map) {
		if (map == null)
			return null;
		ConnectionInfo result = new ConnectionInfo();
		result.baseUrl = getParam(map, "URL", null);
		result.host = getParam(map, "HOST", null);
		result.mode = getParam(map, "MODE", -1);
		result.DEBUG = getParam(map, "DEBUG", -1);
		result.sessionTimeout = getParam(map, "SESSIONTIMEOUT", -1);
		result.sessionId = getParam(map, "SESSION_ID", null);
		result.webPort = getParam(map, "WEBPORT", -1);
		result.directPort = getParam(map, "DIRECTPORT", -1);
		result.userIpAddress = getParam(map, "USER_WORK_STN", null);
		result.userMacAddress = getParam(map, "MAC_ADDR", null);
		result.tryUdp = getParam(map, "TRY_UDP", -1);
		result.version = getParam(map, "VERSION", null);
		result.portal = getParam(map, "PORTAL", null);
		result.lang = getParam(map, "LANG", null);
		result.computerName = getParam(map, "COMPUTERNAME", null);
		result.username = getParam(map, "USERNAME", null);
		result.passwordParam = getParam(map, "PASSWORD", null);
		result.tryDirect = true;
		result.typeOfConnection = TypeOfConnection.UNKNOWN;
		return result;
	}

	/**
	 * Reads three lines: host, port as decimal text, then certificate. The fields are cleared
	 * first and reverseHost is assigned last, so a missing or non-numeric port line (parseInt
	 * rejects null as well) throws IOException with reverseHost still null and hasEnoughInfo
	 * false. A missing certificate line leaves certificate null without an exception.
	 */
	public void readReverseInfo(InputStream inputStream) throws IOException {
		certificate = null;
		reverseHost = null;
		reversePort = -1;
		DataInputStream dataInputStream = new DataInputStream(inputStream);
		String tmpReverseHost = dataInputStream.readLine();
		try {
			reversePort = Integer.parseInt(dataInputStream.readLine());
		} catch (NumberFormatException nfe) {
			throw new IOException(nfe.toString());
		}
		certificate = dataInputStream.readLine();
		reverseHost = tmpReverseHost;
	}

	public boolean isReverse() {
		return mode == RDEnv.REVERSE_MODE;
	}

	public boolean isValid() {
		return mode != -1 && username != null && passwordParam != null && computerName != null && baseUrl != null;
	}

	/**
	 * Reverse mode also needs reverseHost, reversePort and certificate, while direct mode needs
	 * the user IP, MAC and direct port; any other mode value gives false.
	 */
	public boolean hasEnoughInfo() {
		return isValid() &&
			(
				(   mode == RDEnv.REVERSE_MODE &&
					reverseHost != null &&
					reversePort != -1 &&
					certificate != null
				) ||
				(
						mode == RDEnv.DIRECT_MODE &&
						userIpAddress != null &&
						userMacAddress != null &&
						directPort != -1
				)
			);

	}

	/**
	 * Direct mode targets the user's own address and reverse mode targets host; other modes give
	 * null.
	 */
	public String getMasterHost() {
		if (mode == RDEnv.DIRECT_MODE)
			return userIpAddress;
		else if (mode == RDEnv.REVERSE_MODE)
			return host;
		return null;
	}

	/**
	 * A shallow copy suffices because the fields are strings, primitives and shared
	 * TypeOfConnection instances whose id is final.
	 */
	@Override
	public ConnectionInfo clone() {
		try {
			return (ConnectionInfo) super.clone();
		} catch (CloneNotSupportedException cnse) {
			throw new RuntimeException("Cannot clone ConnectionInfo:" + cnse);
		}
	}

	/**
	 * The map lookup is case-sensitive, so only upper-case map keys match.
	 */
	private static String getParam(Map<String, String> params, String paramName, String defaultValue) {
		String param = params.get(paramName.toUpperCase());
		if (param == null)
			return defaultValue;
		return param;
	}

	/**
	 * Parses base 10; "8080" gives 8080, while "" or "80a" keeps the default.
	 */
	private static int getParam(Map<String, String> params, String paramName, int defaultValue) {
		String param = params.get(paramName.toUpperCase());
		if (param != null) {
			try {
				defaultValue = Integer.parseInt(param);
			} catch (NumberFormatException nfe) {
				// just use default value
			}
		}
		return defaultValue;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * This order is the Parcel layout that readFromParcel reads back, so a new field must go at
	 * the same position in both. tryDirect is written as 1 or 0 and typeOfConnection as its id.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(baseUrl);
		parcel.writeString(host);
		parcel.writeInt(mode);
		parcel.writeInt(DEBUG);
		parcel.writeInt(sessionTimeout);
		parcel.writeString(sessionId);
		parcel.writeInt(webPort);
		parcel.writeInt(directPort);
		parcel.writeString(userIpAddress);
		parcel.writeString(userMacAddress);
		parcel.writeInt(tryUdp);
		parcel.writeString(version);
		parcel.writeString(portal);
		parcel.writeString(lang);
		parcel.writeString(computerName);
		parcel.writeString(username);
		parcel.writeString(passwordParam);
		parcel.writeString(certificate);
		parcel.writeString(reverseHost);
		parcel.writeInt(reversePort);
		parcel.writeInt(tryDirect ? 1 : 0);
		parcel.writeInt(typeOfConnection.id);
	}

	private void readFromParcel(Parcel parcel) {
		baseUrl = parcel.readString();
		host = parcel.readString();
		mode = parcel.readInt();
		DEBUG = parcel.readInt();
		sessionTimeout = parcel.readInt();
		sessionId = parcel.readString();
		webPort = parcel.readInt();
		directPort = parcel.readInt();
		userIpAddress = parcel.readString();
		userMacAddress = parcel.readString();
		tryUdp = parcel.readInt();
		version = parcel.readString();
		portal = parcel.readString();
		lang = parcel.readString();
		computerName = parcel.readString();
		username = parcel.readString();
		passwordParam = parcel.readString();
		certificate = parcel.readString();
		reverseHost = parcel.readString();
		reversePort = parcel.readInt();
		tryDirect = parcel.readInt() != 0;
		typeOfConnection = TypeOfConnection.getById(parcel.readInt());
	}

	public static String array2String(byte[] data) {
		return array2String(data, 0, data == null ? 0 : data.length);
	}

	/**
	 * Prints unpadded lower-case hex, so {5, -1} gives "{0x5,0xff}"; the & 0xFF stops a negative
	 * byte printing as ffffffff. Length 0 gives "{}", and offset + length past the array end
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static String array2String(byte[] data, int offset, int length) {
		if (data == null)
			return "{null}";
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append('{');
		boolean comma = false;
		//noinspection ForLoopReplaceableByForEach
		for (int i = offset; i < offset + length; i++) {
			if (comma)
				stringBuilder.append(',');
			else
				comma = true;
			stringBuilder.append("0x");
			stringBuilder.append(Integer.toHexString(data[i] & 0xFF));
		}
		stringBuilder.append('}');
		return stringBuilder.toString();
	}

	/**
	 * A fixed set of instances behind a private constructor, so values can be compared by
	 * reference; id is what a Parcel carries.
	 */
	public static final class TypeOfConnection {
		public static final TypeOfConnection UNKNOWN = new TypeOfConnection(-1);
		public static final TypeOfConnection CENTRAL = new TypeOfConnection(1);
		public static final TypeOfConnection DIRECT = new TypeOfConnection(2);
		public static final TypeOfConnection UDP = new TypeOfConnection(3);

		public final int id;

		private TypeOfConnection(int id) {
			this.id = id;
		}

		/**
		 * -1 and any unrecognized id map to UNKNOWN instead of failing.
		 */
		public static TypeOfConnection getById(int id) {
			if (id == CENTRAL.id)
				return CENTRAL;
			if (id == DIRECT.id)
				return DIRECT;
			if (id == UDP.id)
				return UDP;
			return UNKNOWN;
		}
	}
}
