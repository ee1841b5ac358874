package com.meldetec.teloletbusmajulancar;

import android.app.Application;

/**
 * Stand-in for the push-service application base that AndromoApplication extends. The push
 * service is not part of this build, so this is a plain Application.
 */
public class AirBopApplication extends Application {
}
