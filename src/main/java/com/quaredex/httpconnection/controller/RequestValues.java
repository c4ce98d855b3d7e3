/*
 * Holds the paths, form parameter names, header names and header values that HttpClient uses to
 * build its probe, token and data requests; the protected static fields are read directly from the
 * same package.
 */
package com.quaredex.httpconnection.controller;

public class RequestValues {

//  URL PARAMETERS 		
	protected static String PATH_AUTH = "/auth";
	/**
	 * Appended to HttpClient's authorization base URL; both the password grant and the refresh
	 * grant post here.
	 */
	protected static String PATH_TOKEN_ACCESS = "/auth/realms/sherlock/protocol/openid-connect/token";
	protected static String CLIENT_ID = "YOUR_CLIENT_ID";
	protected static String APP_SECRET= "YOUR_CLIENT_SECRET";

	protected static String PARAMETER_URL_USERNAME="username";
	/**
	 * Also used as the grant_type value for the password grant.
	 */
	protected static String PARAMETER_URL_PASSWORD="password";
	protected static String PARAMETER_URL_GRANT_TYPE="grant_type";
	protected static String PARAMETER_URL_SCOPE="scope";
	protected static String PARAMETER_URL_CLIENT_SECRET="client_secret";
	protected static String PARAMETER_URL_CLIENT_ID="client_id";

//  HEADERS
	protected static String HEADER_CONTENT_TYPE = "Content-Type";
	protected static String HEADER_ACCEPT = "Accept";
	protected static String HEADER_AUTHORIZATION = "Authorization";
	protected static String HEADER_AUTHORIZATION_BASIC = "Basic";

//  HEADER VALUES
	protected static String HEADER_APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";
	protected static String HEADER_APPLICATION_JSON  = "application/json";

}
