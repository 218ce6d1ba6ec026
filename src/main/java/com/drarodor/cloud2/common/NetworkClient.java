/*
 * Blocking HTTP POST helper meant for worker threads. post sends the JSON body as UTF-8 with
 * 15-second connect and read timeouts, adding the token header only when a token is given. It
 * returns the body as UTF-8 text; a non-200 status or any exception gives null, and an opened
 * connection is always disconnected.
 */
package com.drarodor.cloud2.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * HTTP 请求：POST JSON 到服务器，令牌放在请求头 "token" 中
 */
public class NetworkClient {

	/**
	 * 响应回调，json 为应答内容，请求失败时为 null；type 为请求时传入的类型
	 */
	public interface ResponseListener {
		void onResponse(String json, int type);
	}

	/**
	 * 发送请求并返回应答内容，失败时返回 null
	 */
	public static String post(String url, String json, String token) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			if (token != null) {
				conn.setRequestProperty("token", token);
			}
			OutputStream out = conn.getOutputStream();
			out.write(json.getBytes(StandardCharsets.UTF_8));
			out.close();
			// Any status other than 200, other 2xx codes included, is reported as failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			// Copies the body in 4096-byte chunks until read returns -1 at end of stream.
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
