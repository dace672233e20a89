/*
 * Base for the request classes. It holds the endpoint and the last error, and its makeRequest
 * stamps the current epoch milliseconds for subclasses to use.
 */
package com.briviria.apcp.requestcontent;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;

public class RequestContent {
	
	protected String baseUrl;
	protected String timeStamp;
	protected String url;
	protected String error;
	
	public RequestContent(String url) {
		this.baseUrl = url;
		this.error = null;
	}
	
	protected void makeTimeStamp() {
		timeStamp = String.valueOf((System.currentTimeMillis()));
	}
	
	/**
	 * Subclasses call this first; a null baseUrl throws before any timestamp is set.
	 */
	public void makeRequest() throws IOException, JSONException {
		if (baseUrl == null) {
			throw new MalformedURLException("Base URL is null");
		}
		makeTimeStamp();
		url = baseUrl + "?ts=" + timeStamp;
	}
	
	public String getErrorMessage() {
		return this.error;
	}
}
