// Stand-in for the xUtils RequestParams class (ordered body parameters only).
package com.lidroid.xutils.http;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {

	private final List<String[]> bodyParams = new ArrayList<String[]>();

	public void addBodyParameter(String name, String value) {
		bodyParams.add(new String[] { name, value });
	}

	/** The body parameters in the order they were added, each {name, value}. */
	public List<String[]> getBodyParams() {
		return bodyParams;
	}
}
