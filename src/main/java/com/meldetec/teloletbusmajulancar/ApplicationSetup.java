/*
 * init reads ApplicationState's Holder, which creates that singleton if it does not exist yet.
 */
package com.meldetec.teloletbusmajulancar;

/**
 * Start-up step that runs after ApplicationState exists and before ApplicationServices is created.
 */
public final class ApplicationSetup {

	private ApplicationSetup() {
	}

	public static void init() {
		ApplicationState state = ApplicationState.Holder.INSTANCE;
	}
}
