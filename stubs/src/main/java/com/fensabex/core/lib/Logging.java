/* Stand-in for on:Core's Logging: prints to the console. */
package com.fensabex.core.lib;

public class Logging {

	public static void info(String _message) {
		System.out.println("INFO " + _message);
	}

	public static void logException(Exception _e) {
		_e.printStackTrace();
	}
}
