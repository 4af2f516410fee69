/*
 * Holds one process-wide instance that carries the logged-in user's id; LoginPayTest shows it set
 * to the UserID of a successful login.
 */
package com.talvaren.util;

public class Config {

	private static final Config config = new Config();
	private String uid;

	public static Config getConfig() {
		return config;
	}

	public String getUID() {
		return uid;
	}

	public void setUID(String uid) {
		this.uid = uid;
	}
}
