package com.evvalor.OMI;

import com.evvalor.stubs.DataServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;

/**
 * Base of the tests that start the app with its band: the stand-in data server runs before
 * Robolectric creates App, whose onCreate asks it for the files.
 */
@RunWith(HostRunner.class)
public abstract class BandTest {

	private static DataServer server;

	@BeforeClass
	public static void serve() throws Exception {
		// One server for all tests of a class, started before the first of them.
		server = Band.server();
	}

	@AfterClass
	public static void stopServing() {
		// Stopped once, after the class's last test.
		server.stop();
	}
}
