package com.dorlatec.iitgo.rdesktop;

import org.junit.After;

/** A test of a desktop session: its driver is stopped, with both stand-ins, after each test. */
public abstract class SessionTest {
	SessionDriver d;

	@After
	public void stopSession() {
		if (d != null)
			d.stop();
	}
}
