/*
 * Holder creates the single instance lazily on first use, relying on the JVM's thread-safe class
 * initialisation.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * The app-wide services singleton, created at start-up after ApplicationSetup has run.
 */
public final class ApplicationServices {

	private ApplicationServices() {
	}

	public static final class Holder {
		public static final ApplicationServices INSTANCE = new ApplicationServices();
	}
}
