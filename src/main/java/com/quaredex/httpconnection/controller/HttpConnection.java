/*
 * Holds one process-wide HttpClient behind a lazily created singleton and passes interest requests
 * and token renewal through to it.
 */
package com.quaredex.httpconnection.controller;

public class HttpConnection {

	private static HttpConnection instance;
	private HttpClient httpClient;

	private HttpConnection(String host, int port, boolean ssl,
						   String username, String password,
						   String keycloakHost, int keycloakPort) {
		this.httpClient = new HttpClient(host, port, ssl, username, password, keycloakHost, keycloakPort);
	}

	public static HttpConnection getInstance(String host, int port, boolean ssl,
											 String username, String password,
											 String keycloakHost, int keycloakPort) {
		// Only the first call's arguments are used, and that call performs the login; later calls
		// return the existing instance and ignore theirs.
		if (instance == null) {
			instance = new HttpConnection(host,port,ssl,username,password,keycloakHost, keycloakPort);
		}

		return instance;
	}

	public String getInterests(String path) {
		return this.httpClient.getInterests(path);
	}

	public void updateConnection() {
		this.httpClient.updateToken();
	}
}
