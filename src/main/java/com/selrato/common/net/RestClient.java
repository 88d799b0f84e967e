/*
 * Describes an HTTP client that keeps a target URL, pending parameters, headers and cookies. It
 * sends one request per doRequest call and afterwards exposes that request's status, reason and
 * body.
 */
package com.selrato.common.net;

public interface RestClient {

	public final static String TAG = "RestClient";

	/**
	 * Notified before a request is sent, and again with its status code and body.
	 */
	public static interface CallbackListener {
		public void onPreExecute();
		public void onResult(int responseCode, String response);
	}

	public RestClient clone();
	public void setUrl(String url);
	public void reset();
	public void addParam(String name, String value);
	public void addHeader(String name, String value);
	public void setCookie(String name, String value);
	public String getCookie(String name);
	public String getCookieHeaderString();
	public String getErrorMessage();

	public void setAutoRedirect(boolean autoRedirect);
	public boolean doRequest(RequestMethod method);
	public String getResponse();
	public int getResponseCode();

	public void setCallbackListener(CallbackListener listener);
	public CallbackListener getCallbackListener();
}
