// Stand-in for com.anjoyo.net, which no registry serves: its callers parse the text answer.
package com.anjoyo.net;

public class JsonHttpResponseHandler extends AsyncHttpResponseHandler {
}
