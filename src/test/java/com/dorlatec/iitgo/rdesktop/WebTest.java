package com.dorlatec.iitgo.rdesktop;

import org.junit.After;
import org.junit.Before;

import java.io.File;

import standin.Data;
import standin.WebStandIn;

/** A test with the web stand-in on a free port of its own, started before each test and stopped after it. */
public abstract class WebTest {
	final Data data = Data.load(new File("stubs/standin/data.txt"));
	WebStandIn web;
	/** The locator's base URL. */
	String url;

	@Before
	public void startWeb() throws Exception {
		System.setProperty("standin.web.port", "0");
		web = new WebStandIn(data);
		System.clearProperty("standin.web.port");
		url = web.start();
	}

	@After
	public void stopWeb() {
		web.stop();
	}
}
