/*
 * Sends blocking HTTP GET and form POST requests through HttpURLConnection and returns the
 * response body as a UTF-8 string, or null on any failure. Both request paths go through open,
 * which first passes the URL through serverUrl. When the pharmacy.server system property is set,
 * this sends every request to that origin while keeping the original path and query. readBody then
 * turns any non-2xx status into null. Because the calls block, callers must run them off the
 * Android main thread.
 */
package com.jallebex.patient.utils;

import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 工具：表单 POST、GET，以及设备信息。
 * 设置了系统属性 pharmacy.server（如 http://127.0.0.1:8089）时，请求发往该地址，
 * 路径和查询串沿用代码中写的 URL；未设置时按原 URL 发送。
 */
public class HttpUtils {

	private static final String TAG = "HttpUtils";

	public static final String SERVER_PROPERTY = "pharmacy.server";

	private static final int CONNECT_TIMEOUT = 10000;

	private static final int READ_TIMEOUT = 30000;

	/**
	 * 按 pharmacy.server 设置改写请求地址（HttpUtils、ImageDownloader、KJHttp 共用）。
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		// A missing or blank property, or a URL without "://", leaves the URL unchanged.
		if (url == null || server == null || server.trim().length() == 0) {
			return url;
		}
		String trimmed = url.trim();
		int scheme = trimmed.indexOf("://");
		if (scheme < 0) {
			return url;
		}
		// 主机之后的部分（路径和查询串）
		int hostEnd = scheme + 3;
		while (hostEnd < trimmed.length() && "/?#".indexOf(trimmed.charAt(hostEnd)) < 0) {
			hostEnd++;
		}
		String rest = trimmed.substring(hostEnd);
		// 路径开头的多个斜杠按一个发送（"//x" 即 "/x"）
		rest = "/" + rest.replaceFirst("^/+", "");
		// After the previous step the rest always begins with exactly one slash, so "?a=1" becomes
		// "/?a=1" and "//x" becomes "/x". Trailing slashes are removed from the origin so the join
		// never produces a doubled slash.
		String origin = server.trim();
		while (origin.endsWith("/")) {
			origin = origin.substring(0, origin.length() - 1);
		}
		return origin + rest;
	}

	/**
	 * 以 application/x-www-form-urlencoded（UTF-8）提交 params，返回响应正文；失败返回 null。
	 */
	public static String sendPostRequest(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					if (body.length() > 0) {
						body.append('&');
					}
					// Keys and values are percent-encoded as UTF-8, and a null value is sent as
					// "key=" with nothing after it.
					body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=');
					if (entry.getValue() != null) {
						body.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
					}
				}
			}
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			conn = open(url);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// The body is built in full beforehand so its byte length is known, which lets the
			// connection send a fixed Content-Length instead of buffering or chunking.
			conn.setFixedLengthStreamingMode(bytes.length);
			OutputStream out = conn.getOutputStream();
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
			return readBody(conn);
		} catch (Exception e) {
			Log.i(TAG, "POST failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				// disconnect runs on both success and failure, always after readBody has consumed
				// the response.
				conn.disconnect();
			}
		}
	}

	/**
	 * GET 请求，返回响应正文；失败返回 null。
	 */
	public static String sendGetRequest(String url) {
		HttpURLConnection conn = null;
		try {
			conn = open(url);
			conn.setRequestMethod("GET");
			return readBody(conn);
		} catch (Exception e) {
			Log.i(TAG, "GET failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 设备简要信息，如 "Pixel 5; Android 15; SDK 35"。
	 */
	public static String deviceInfo() {
		return Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
				+ "; SDK " + Build.VERSION.SDK_INT;
	}

	private static HttpURLConnection open(String url) throws Exception {
		// Timeouts are in milliseconds: 10 s to connect and 30 s for each read. A timeout surfaces
		// as an exception, which both callers turn into null.
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	// 读取响应正文；非 2xx 视为失败（KJHttp 替身也用它）
	public static String readBody(HttpURLConnection conn) throws Exception {
		int code = conn.getResponseCode();
		// The status is checked before getInputStream, which throws on error statuses. A 404, for
		// example, is logged and returns null.
		if (code < 200 || code >= 300) {
			Log.i(TAG, "HTTP " + code + " from " + conn.getURL());
			return null;
		}
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			// All bytes are collected before decoding, so a multibyte UTF-8 character split across
			// two 4096-byte reads still decodes correctly.
			return new String(buf.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
