// Stand-in for com.anjoyo.net, which no registry serves: android-async-http's client.
package com.anjoyo.net;

public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	public AsyncHttpClient() {
	}

	public AsyncHttpClient(int timeout) {
		setTimeout(timeout);
	}
}
