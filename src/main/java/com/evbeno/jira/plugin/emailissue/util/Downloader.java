/*
 * Performs a single HTTP GET with Commons HttpClient and hands the outcome to a caller-supplied
 * handler, whose return value becomes the result of download. The constructors fix the URL and an
 * optional timeout. Each download call builds a fresh client, so no connection state is kept
 * between calls. The handler receives a Response holding the status, the bare content type, the
 * length and the executed method, from which it can read the body.
 */
package com.evbeno.jira.plugin.emailissue.util;

import com.atlassian.plugin.util.Assertions;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URI;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.params.HttpClientParams;

public class Downloader<T> {
	private String url;
	private int timeout;
	
	public Downloader(String url, int timeout) {
		this(url);
		this.timeout = timeout;
	}

	public Downloader(String url) {
		this.url = Assertions.notNull("url", url);
	}

	public T download(ResponseHandler<T> callback) throws IOException {
		if (callback == null) {
			throw new RuntimeException("Callback is null");
		}
		HttpClient client = new HttpClient();
		HttpClientParams params = client.getParams();
		// A timeout of zero or less, which the one-argument constructor leaves as the default,
		// keeps HttpClient's own defaults. Otherwise the same millisecond value bounds both the
		// wait for a pooled connection and each socket read.
		if (timeout > 0) { 
		    params.setConnectionManagerTimeout(timeout);
		    params.setSoTimeout(timeout);
		}
		// false tells HttpClient that the string is not escaped yet, so HttpClient escapes it
		// itself.
		URI uri = new URI(url, false);
	    GetMethod getMethod = new GetMethod();
	    getMethod.setURI(uri);
	    
	    // A non-2xx status does not throw here; it reaches the handler through the Response status
	    // code.
	    client.executeMethod(getMethod);
	    Header contentTypeHeader = getMethod.getResponseHeader("Content-Type");
	    String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
	    
	    // Parameters are dropped, e.g. "text/html; charset=UTF-8" becomes "text/html".
	    if (contentType != null && contentType.contains(";")) {
	    	contentType = contentType.split(";")[0].trim();
	    }
	    
	    Response response = new Response(getMethod.getStatusCode(), contentType, getMethod.getResponseContentLength(), getMethod);
	    
		return callback.onResponse(response);
	}
	
	public static interface ResponseHandler<T> {
		T onResponse(Response response) throws IOException;
	}
	
	
	public static class Response {
		private int statusCode;
		private String contentType;
		private long responseLength;
		private HttpMethod http;
		
		public Response(int statusCode, String contentType,
				long responseLength, HttpMethod http) {
			super();
			this.statusCode = statusCode;
			this.contentType = contentType;
			this.responseLength = responseLength;
			this.http = http;
		}
		public int getStatusCode() {
			return statusCode;
		}
		public String getContentType() {
			return contentType;
		}
		public long getResponseLength() {
			return responseLength;
		}
		public HttpMethod getHttp() {
			return http;
		}
		
		/**
		 * Only exactly 200 counts, so other success codes such as 204 return false.
		 */
		public boolean isOk() {
			return getStatusCode() == 200;
		}
		
	}
	

}
