// Stand-in for com.anjoyo.net, which no registry serves: android-async-http's form parameters.
package com.anjoyo.net;

public class RequestParams extends com.loopj.android.http.RequestParams {
}
