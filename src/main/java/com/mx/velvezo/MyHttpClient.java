package com.mx.velvezo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * The HTTP client of the library: connections for the account servers and form posts.
 */
public class MyHttpClient extends DefaultHttpClient {
	private static final String ENCODE = "UTF-8";

	public HttpURLConnection getMxURLConnection(URL url) throws IOException {
		return (HttpURLConnection) url.openConnection();
	}

	/**
	 * Posts the params as a UTF-8 form and returns the response body.
	 */
	public String post(String url, List<NameValuePair> params) throws ClientProtocolException, IOException {
		HttpPost request = new HttpPost(url);
		request.setEntity(new UrlEncodedFormEntity(params, ENCODE));
		HttpResponse response = execute(request);
		return EntityUtils.toString(response.getEntity(), ENCODE);
	}
}
