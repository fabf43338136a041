// Stand-in for the xUtils HttpRequest class (only the method enum the app uses).
package com.lidroid.xutils.http.client;

public class HttpRequest {

	public enum HttpMethod {
		GET, POST
	}
}
