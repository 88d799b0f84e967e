/*
 * Implements RestClient on Apache HttpClient with a thread-safe connection manager, a
 * browser-compatible cookie policy and its own cookie store. Callers queue parameters and headers;
 * doRequest then builds either a GET with a query string or a POST with a form body. execute sends
 * the request, stores the status code, reason phrase and body in fields, and notifies the callback
 * listener. Parameters are cleared after every request, while headers and cookies persist until
 * reset.
 */
package com.selrato.common.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ListIterator;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public class RestClientImpl implements RestClient,Cloneable {

	private ArrayList<NameValuePair> params;
	private ArrayList<NameValuePair> headers;

	private DefaultHttpClient httpClient;
	private BasicCookieStore cookieStore;
	
	private String url;
	private String domain;
	private boolean autoRedirect = false;

	
	private int responseCode;
	private String errorMessage;
	private String response;
	protected CallbackListener mCallbackListener;
	final String logTag = "RestClientImpl1";


	@Override
	public RestClientImpl clone() {
	    RestClientImpl copy = null;
		try {
			copy = (RestClientImpl) super.clone();

			copy.domain = this.domain;
			copy.setUrl(url);
			copy._init();
			copy.params.addAll(params);
			copy.headers.addAll(headers);

			copy.httpClient = new DefaultHttpClient();
			ClientConnectionManager cm = copy.httpClient.getConnectionManager();
			HttpParams params = httpClient.getParams().copy();
			params.setParameter(ClientPNames.COOKIE_POLICY,CookiePolicy.BROWSER_COMPATIBILITY);
			copy.httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, cm.getSchemeRegistry()), params);
			copy.cookieStore = new BasicCookieStore();
			copy.cookieStore.addCookies(cookieStore.getCookies().toArray(new Cookie[0]));
			copy.httpClient.setCookieStore(copy.cookieStore);
			copy.mCallbackListener = mCallbackListener;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	    return copy;
	}   

	public String getResponse() {
		return response;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public RestClientImpl(String domain, String url) {
		this.domain = domain;
		this.url = url;
		_init();
	}

	protected void _init() {
		params = new ArrayList<NameValuePair>();
		headers = new ArrayList<NameValuePair>();
		cookieStore = new BasicCookieStore();
		// This first client only supplies default parameters and a scheme registry for the
		// thread-safe client built below.
		httpClient = new DefaultHttpClient();
		ClientConnectionManager cm = httpClient.getConnectionManager();
		HttpParams params = httpClient.getParams();
		params.setParameter(ClientPNames.COOKIE_POLICY,CookiePolicy.BROWSER_COMPATIBILITY);
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, cm.getSchemeRegistry()), params);
	    // Connect timeout is 10000 ms and socket read timeout is 8000 ms.
	    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
	    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, 8000);
	    httpClient.setCookieStore(cookieStore);
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Headers are cleared here although they survive normal requests, and the new empty store
	 * drops cookies set through setCookie.
	 */
	public void reset() {
		this.params.clear();
		this.headers.clear();
		setCookieStore(new BasicCookieStore());
	}

	public void addParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void addHeader(String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
	}
	
	public void setCookie(String name, String value) {
		setCookie(name, value, "/");
	}

	public void setCookie(String name, String value, String path) {
		BasicClientCookie cookie = new BasicClientCookie(name, value);
	    // The cookie domain comes from the constructor, not from the URL, so the cookie is only
	    // sent to hosts matching that domain.
	    cookie.setDomain(this.domain);
	    cookie.setPath(path);
	    httpClient.getCookieStore().addCookie(cookie);

	}

	public String getCookie(String name) {
	    // Returns the value of the first cookie with this name, or null if none matches.
	    ListIterator<Cookie> it = httpClient.getCookieStore().getCookies().listIterator();
	    while (it.hasNext()) {
			Cookie cookie = it.next();
			if (cookie != null && cookie.getName().equals(name)) {
				return cookie.getValue();
			}
		}
		return null;
	}

	public String getCookieHeaderString() {
		StringBuilder buf = new StringBuilder();
	    // Builds name=value pairs separated by "; ", so a=1 and b=2 give "a=1; b=2"; with no
	    // cookies the result is an empty string.
	    ListIterator<Cookie> it = httpClient.getCookieStore().getCookies().listIterator();
	    while (it.hasNext()) {
			Cookie cookie = it.next();
			buf.append(cookie.getName()).append("=").append(cookie.getValue());
			if(it.hasNext()) {
				buf.append("; ");
			}
		}
		return buf.toString();
	}

	public void setCookieStore(BasicCookieStore cookieStore) {
		this.cookieStore = cookieStore;
		// Without an existing client, a plain DefaultHttpClient is created here; it lacks the
		// timeouts and connection manager set up in _init.
		if( httpClient == null ) httpClient = new DefaultHttpClient();
		httpClient.setCookieStore(this.cookieStore);
	}

	public void setAutoRedirect( boolean autoRedirect) {
		this.autoRedirect = autoRedirect;
	}


	protected boolean get(String url) {
		// Names are appended as given and values are URL-encoded as UTF-8. For params q="a b" and
		// n=2 the request URI is url + "?q=a+b&n=2"; the length check adds "&" only once something
		// follows the "?".
		this.url = url;
		String requestURI = "";
		if (!params.isEmpty()) {
			requestURI += "?";
			for (Iterator<NameValuePair> iterator = params.iterator(); iterator.hasNext();) {
				NameValuePair param = iterator.next();
				String p = null;
				try {
					p = param.getName() + "=" + URLEncoder.encode(param.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					throw new RuntimeException(e);
				}
				if (requestURI.length() > 1)
					requestURI += "&" + p;
				else
					requestURI += p;
			}
		}
		HttpGet request = new HttpGet(url + requestURI);

		for (Iterator<NameValuePair> iterator = headers.iterator(); iterator.hasNext();) {
			NameValuePair header = iterator.next();
			request.addHeader(header.getName(), header.getValue());
		}
		return execute(request);
	}

	protected boolean post(String url) {
		this.url = url;
		HttpPost request = new HttpPost(url);

		for (Iterator<NameValuePair> iterator = headers.iterator(); iterator.hasNext();) {
			NameValuePair header = iterator.next();
			request.addHeader(header.getName(), header.getValue());
		}
		if (!params.isEmpty()) {
			HttpEntity entity;
			try {
				// Parameters go in the body as a UTF-8 form-encoded entity; without parameters the
				// POST has no body.
				entity = new UrlEncodedFormEntity(params, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e);
			}
			request.setEntity(entity);
		}
		return execute(request);
	}

	public boolean doRequest(RequestMethod method) {
		boolean ret = false;
		// Only POST and GET are handled here; PATCH, PUT and DELETE send nothing and return false.
		switch (method) {
		case POST:
			ret = post(url);
			break;
		case GET:
			ret = get(url);
			break;
		}
		return ret;
	}

	/**
	 * Returns true whenever a response arrives, even for 4xx or 5xx statuses, and false only when
	 * sending or reading throws, in which case the request is aborted. The finally block always
	 * reports to the listener and clears the parameters, so a failed request also loses them.
	 * responseCode and response are not reset, so after a failure they still hold the previous
	 * request's values.
	 */
	private boolean execute(HttpUriRequest request) {
		try {
			try {
				if(mCallbackListener != null) {
					mCallbackListener.onPreExecute();
				}
				// Redirect following is set for each request from autoRedirect, which defaults to
				// false.
				HttpClientParams.setRedirecting(httpClient.getParams(), this.autoRedirect);
				HttpResponse httpResponse = httpClient.execute(request);
				this.responseCode = httpResponse.getStatusLine().getStatusCode();
				this.errorMessage = httpResponse.getStatusLine().getReasonPhrase();
				HttpEntity entity = httpResponse.getEntity();
				if (entity != null) {
					InputStream instream = entity.getContent();
					this.response = readStream(instream);
					instream.close();
				}
				if (httpResponse != null) {
					// on redirects the response holds the target location
					if (this.responseCode == HttpURLConnection.HTTP_MOVED_PERM || this.responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						Header hdrs[] = httpResponse.getHeaders("Location");
						if (hdrs.length > 0 && hdrs[0] != null) {
							this.response = hdrs[0].getValue();
						}
					}
				}
				return true;
			} catch (ClientProtocolException e) {
				request.abort();
				e.printStackTrace();
			} catch (IOException e) {
				request.abort();
				e.printStackTrace();
			}
		} finally {
			if(mCallbackListener != null) {
				mCallbackListener.onResult(responseCode,response);
			}
			params.clear();
		}
		return false;
	}

	private static String readStream(InputStream is) {
		// Reads with the platform default charset and ends every line with "\n", so a non-empty
		// body always ends in a newline and CR LF line endings become LF; after a read error the
		// text read so far is returned.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		try {
			String str;
			while ((str = reader.readLine()) != null) {
				sb.append(str + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}


	@Override
	public void setCallbackListener(CallbackListener listener) {
		mCallbackListener = listener;
	}
	@Override
	public CallbackListener getCallbackListener() {
		return mCallbackListener;
	}
	
}
