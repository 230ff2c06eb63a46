/*
 * Makes one blocking HTTP request per call and returns the body as UTF-8 text. It switches to a
 * URL-encoded POST when form fields are given. readAll is also used by callers that need the raw
 * bytes, such as the image downloads in SetImage.
 */
package com.example.wondershare.gamemarket.getAndPullData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 请求远程服务器,参数以POST表单字段发送,返回响应体
 */
public class GetStringData {

	/**
	 * @param url 请求地址(查询参数已在其中)
	 * @param params POST表单字段,可为null或空(此时用GET)
	 * @return 响应体,网络错误或状态码非200时为null
	 */
	public static String getStringData(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Timeouts are 10 s to connect and 15 s for each read. When one expires an exception
			// is thrown, and the call returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			if (params != null && !params.isEmpty()) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> e : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					// Keys and values are encoded as UTF-8, so a space becomes + and an & inside a
					// value cannot split the form. A null value sends the key with an empty value,
					// as in a=1&b=.
					form.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=');
					if (e.getValue() != null) {
						form.append(URLEncoder.encode(e.getValue(), "UTF-8"));
					}
				}
				byte[] body = form.toString().getBytes("UTF-8");
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Fixed-length streaming sends the exact byte count as Content-Length instead of
				// buffering the whole body first.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// Any status other than 200, including other 2xx codes, returns null without reading
			// the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return new String(readAll(conn.getInputStream()), "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int len;
		while ((len = in.read(buf)) != -1) {
			bytes.write(buf, 0, len);
		}
		in.close();
		return bytes.toByteArray();
	}
}
