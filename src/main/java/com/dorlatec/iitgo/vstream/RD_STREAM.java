/*
 * Picks the channel implementation named by env.CHANNEL_TYPE, connects it and exposes its streams.
 * Init must succeed before the stream getters or close, which call the channel directly.
 */
package com.dorlatec.iitgo.vstream;

import android.util.Log;

import com.dorlatec.iitgo.rdesktop.Config;
import com.dorlatec.iitgo.util.RDEnv;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class RD_STREAM
{
	private RDEnv env;

	private CHANNEL stream;
	private URL base_url;

	public void Init(URL codeBase, RDEnv env_) throws IOException {
		try {
			base_url = codeBase;
			String central_address;
			if (codeBase==null) {
				central_address=null;
			} else {
				central_address=codeBase.getHost();
			}
			this.env = env_;
			this.stream = CHANNEL.getInstance(this.env.CHANNEL_TYPE);
			// A missing channel or a failed Connect lands in the catch below, so callers always
			// get the 'unable to instantiate' message and the host name only reaches the log.
			if (this.stream == null || !this.stream.Connect(env_)) {
				throw new IOException("RD_STREAM error: unable to connect to "+central_address);
			}
		} catch(Exception e) {
		   	Log.w(Config.TAG, e);
			throw new IOException("RD_STREAM error: unable to instantiate "+env.CHANNEL_TYPE);
		}
	}

	public InputStream GetInputStream() throws IOException {
		return this.stream.GetInputStream();
	}

	public OutputStream GetOutputStream() throws IOException {
		return this.stream.GetOutputStream();
	}

	public void close() throws IOException {
		this.stream.close();
	}

}
