package com.solnovan.mygp_android;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.StandInServer;

/** A test class's backend: one stand-in per class, and a device that has granted the app its location permissions. */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {
	protected static StandInServer server;

	@BeforeClass
	public static void startBackend() {
		server = Ui.startBackend();
	}

	@AfterClass
	public static void stopBackend() {
		server.stop();
	}

	@Before
	public void grant() {
		Ui.grantLocation();
	}
}
