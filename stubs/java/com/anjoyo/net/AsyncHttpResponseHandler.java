// Stand-in for com.anjoyo.net, which no registry serves: hands android-async-http's text answers,
// on the main thread, to onSuccess(content) and onFailure(error, content).
package com.anjoyo.net;

import com.loopj.android.http.TextHttpResponseHandler;

import cz.msebera.android.httpclient.Header;

public class AsyncHttpResponseHandler extends TextHttpResponseHandler {

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, String responseString) {
		onSuccess(responseString);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
		onFailure(throwable, responseString);
	}
}
