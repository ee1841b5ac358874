package com.squareup.a;

/**
 * Stand-in for the obfuscated event-bus class that AndromoApplication reads; only its static field
 * {@code a} is used, and the value is never read back.
 */
public class a {

	public static final a a = new a();
}
