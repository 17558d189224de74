/*
 * Builds an AsyncHttpClient that sends the application's current token as the Authorization header
 * and times out after ten seconds on connect or response.
 */
package com.ixvofen.askteacher.client;

import com.ixvofen.askteacher.CarMasterApplication;
import com.loopj.android.http.AsyncHttpClient;

public class AsyncHttpHeaderClient {

	public static AsyncHttpClient newInstance() {
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader("Authorization",
				CarMasterApplication.getInstance().getToken());
		client.setConnectTimeout(10000);
		client.setResponseTimeout(10000);
		return client;
	}
}
