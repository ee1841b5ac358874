/*
 * Installs MultiDex while attaching the base context, then, on creation, caches the resources and
 * application context in static fields and creates application-wide singletons. getAppResources
 * returns null until onCreate has run.
 */
package com.meldetec.teloletbusmajulancar;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {

	private a bus;

	private static Resources appResources;
	private static Context appContext;

	public static Resources getAppResources() {
		return appResources;
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		android.support.multidex.MultiDex.install(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		bus = a.a;

		appResources = getResources();
		appContext = getApplicationContext();

		// touch the singletons so they are created at startup
		ApplicationState applicationState = ApplicationState.Holder.INSTANCE;

		ApplicationSetup.init();

		ApplicationServices applicationServices = ApplicationServices.Holder.INSTANCE;
	}
}
