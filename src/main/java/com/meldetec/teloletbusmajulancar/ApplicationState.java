/*
 * Holder creates the one instance when it is first read, and the private constructor prevents any
 * other.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * The app-wide state singleton, created at start-up by AndromoApplication.
 */
public final class ApplicationState {

	private ApplicationState() {
	}

	public static final class Holder {
		public static final ApplicationState INSTANCE = new ApplicationState();
	}
}
