/*
 * Constants naming protocol messages: one-argument templates and fixed diagnostics toggles for
 * output, plus input packet names.
 */
package com.fensabex.justconnect;

public class JustConnectMessages {
	//Specific output messages this implementation handles specially:
	static final String S_HOST = "host %s";
	static final String S_IPV4 = "ipv4 %s";
	static final String S_APPID = "appID %s";
	static final String S_USER = "user %s";
	static final String S_ENABLE_DIAGNOSTICS = "enableDiagnostics";
	static final String S_DISABLE_DIAGNOSTICS = "disableDiagnostics";
	
	//Input packets:
	public static final String AUTHORIZED = "authorized";
	public static final String CHANNEL_CONNECTED = "channelConnected";
	
	/**
	 * Package-private like the output templates, unlike the public input names.
	 */
	static final String BINARY = "!bin!";
	
	public static final String PROXYFRAME = "proxyframe";
}
