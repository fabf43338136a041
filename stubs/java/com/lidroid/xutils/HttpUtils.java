// Stand-in for the xUtils HttpUtils class: plain HttpURLConnection requests on a thread pool,
// with the callback posted to the Android main thread.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class HttpUtils {

	private String charset = "UTF-8";
	private int poolSize = 3;
	private int soTimeout = 15000;
	private int connectTimeout = 15000;
	private ExecutorService pool;

	public HttpUtils() {
	}

	public HttpUtils configResponseTextCharset(String charset) {
		if (charset != null) {
			this.charset = charset;
		}
		return this;
	}

	public synchronized HttpUtils configRequestThreadPoolSize(int size) {
		if (size > 0 && size != poolSize) {
			poolSize = size;
			if (pool != null) {
				pool.shutdown();
				pool = null;
			}
		}
		return this;
	}

	public HttpUtils configSoTimeout(int timeout) {
		this.soTimeout = timeout;
		return this;
	}

	public HttpUtils configTimeout(int timeout) {
		this.connectTimeout = timeout;
		return this;
	}

	private synchronized ExecutorService pool() {
		if (pool == null) {
			pool = Executors.newFixedThreadPool(poolSize, new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "HttpUtils");
					t.setDaemon(true);
					return t;
				}
			});
		}
		return pool;
	}

	/**
	 * Returns nothing here, whereas xUtils' send returns a handler that can cancel the request.
	 */
	public <T> void send(final HttpRequest.HttpMethod method, final String url,
			final RequestParams params, final RequestCallBack<T> callBack) {
		final String cs = charset;
		final int readMs = soTimeout;
		final int connectMs = connectTimeout;
		pool().execute(new Runnable() {
			public void run() {
				request(method, url, params, callBack, cs, readMs, connectMs);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private <T> void request(HttpRequest.HttpMethod method, String url, RequestParams params,
			final RequestCallBack<T> callBack, String cs, int readMs, int connectMs) {
		int status = 0;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(connectMs);
			conn.setReadTimeout(readMs);
			conn.setRequestMethod(method == HttpRequest.HttpMethod.POST ? "POST" : "GET");
			if (method == HttpRequest.HttpMethod.POST && params != null) {
				StringBuilder sb = new StringBuilder();
				for (String[] p : params.getBodyParams()) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(URLEncoder.encode(p[0], cs)).append('=')
							.append(URLEncoder.encode(p[1] == null ? "" : p[1], cs));
				}
				byte[] body = sb.toString().getBytes(cs);
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + cs);
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			status = conn.getResponseCode();
			if (status >= 400) {
				String msg = "HTTP " + status + " " + conn.getResponseMessage();
				fail(callBack, status, msg);
				return;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				buf.write(chunk, 0, n);
			}
			in.close();
			final ResponseInfo<T> info = new ResponseInfo<T>((T) buf.toString(cs), status);
			post(new Runnable() {
				public void run() {
					callBack.onSuccess(info);
				}
			});
		} catch (IOException e) {
			fail(callBack, status, String.valueOf(e));
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private <T> void fail(final RequestCallBack<T> callBack, int status, final String msg) {
		final HttpException error = new HttpException(status, msg);
		post(new Runnable() {
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
