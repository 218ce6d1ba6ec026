/*
 * Sends each request as a POST on a new thread and posts the reply to the main thread. A
 * generation counter implements cancel: each request records the value at send time, cancel
 * increments it, and a reply is delivered only if the value is still the same.
 */
package com.drarodor.cloud2.common;

import android.os.Handler;
import android.os.Looper;

import com.drarodor.cloud2.R;
import com.drarodor.cloud2.application.RCApplication;
import com.drarodor.cloud2.storage.SharedPrefs;

/**
 * 业务接口请求：在后台线程请求 <serverUrl>service/<serviceCode>，在主线程回调
 */
public class HttpRequester {

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** cancel() 之后，之前发出的请求的应答被丢弃 */
	private volatile int generation = 0;

	public void request(final String serviceCode, final String json, final String token,
			final NetworkClient.ResponseListener listener, final int type) {
		// A request sent at generation 0 has its reply dropped if cancel raises the counter to 1
		// before the reply arrives; a request sent after that records 1 and is delivered.
		final int requestGeneration = generation;
		final String url = getServerUrl() + "service/" + serviceCode;
		new Thread(new Runnable() {
			@Override
			public void run() {
				final String response = NetworkClient.post(url, json, token);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (requestGeneration == generation && listener != null) {
							// response is null when NetworkClient.post fails, and the listener
							// still receives that null.
							listener.onResponse(response, type);
						}
					}
				});
			}
		}).start();
	}

	public void cancel() {
		generation++;
	}

	/**
	 * 服务器地址：偏好 serverUrl，未设置时为字符串资源 server_url
	 */
	public static String getServerUrl() {
		String url = SharedPrefs.getString("serverUrl", null);
		// A stored empty string counts as unset, the same as no value.
		if (!StringUtils.isNotEmpty(url)) {
			url = RCApplication.getContext().getString(R.string.server_url);
		}
		// Always ends with a slash, so callers append paths such as service/ directly.
		return url.endsWith("/") ? url : url + "/";
	}
}
