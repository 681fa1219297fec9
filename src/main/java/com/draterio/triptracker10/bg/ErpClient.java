/*
 * Builds a URL from the stored server address, the path and URL-encoded query pairs, then runs a
 * GET or an empty-body POST. The answer body is parsed as a JSON object. A status outside 2xx
 * throws HttpException carrying the code and the error body, and messageOf turns that exception
 * into the text a task returns. storeFavorites writes a /favorites answer into the project and
 * activity tables inside one transaction.
 */
package com.draterio.triptracker10.bg;

import android.content.ContentValues;
import android.content.Context;

import com.draterio.apputils.PropertyUtils;
import com.draterio.apputils.db.DbHelper;
import com.draterio.apputils.db.Transaction;
import com.draterio.triptracker10.R;
import com.draterio.triptracker10.storage.Project;
import com.draterio.triptracker10.storage.ProjectActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * HTTP calls to the ERP server for the background tasks. Answers are JSON objects; a non-2xx
 * answer throws an HttpException carrying the body text.
 */
final class ErpClient {

	/**
	 * Read through PropertyUtils, so it is the same key the settings screen writes.
	 */
	static final String KEY_SERVER_URL = "triptracker10.preferences.server_url";
	static final String DEFAULT_SERVER_URL = "http://localhost:8080";

	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 60000;

	private ErpClient() {}

	static final class HttpException extends IOException {
		private static final long serialVersionUID = 1L;
		/**
		 * Kept so that messageOf can tell a 401 from other failures.
		 */
		final int code;

		HttpException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/**
	 * params holds name, value pairs for the query string.
	 */
	static JSONObject get(Context context, String path, String... params) throws IOException, JSONException {
		return call(context, "GET", path, params);
	}

	static JSONObject post(Context context, String path, String... params) throws IOException, JSONException {
		return call(context, "POST", path, params);
	}

	private static JSONObject call(Context context, String method, String path, String... params) throws IOException, JSONException {
		String base = PropertyUtils.get(context, KEY_SERVER_URL, DEFAULT_SERVER_URL);
		StringBuilder url = new StringBuilder(base).append(path);
		// Takes params in name, value pairs; an odd last element is dropped. For example "query",
		// "a b" gives ?query=a+b, and a null value gives an empty value.
		for (int i = 0; i + 1 < params.length; i += 2) {
			url.append(i == 0 ? '?' : '&')
				.append(URLEncoder.encode(params[i], "UTF-8"))
				.append('=')
				.append(URLEncoder.encode(params[i + 1] != null ? params[i + 1] : "", "UTF-8"));
		}

		HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
		try {
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(method);
			conn.setRequestProperty("Accept", "application/json");
			// POST sends a body of zero bytes; the output stream is opened and closed so that the
			// request is sent.
			if ("POST".equals(method)) {
				conn.setDoOutput(true);
				conn.setFixedLengthStreamingMode(0);
				OutputStream out = conn.getOutputStream();
				out.close();
			}

			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				// The error body is used as the message; an empty body gives, for example, "HTTP
				// 404".
				String body = read(conn.getErrorStream()).trim();
				throw new HttpException(code, body.length() > 0 ? body : "HTTP " + code);
			}
			// A body that is not a JSON object throws JSONException.
			return new JSONObject(read(conn.getInputStream()));
		} finally {
			// Runs on every path, including the thrown HttpException.
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		// getErrorStream can return null when the server sent no error data; this then yields "".
		if (in == null) {
			return "";
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
			// Decoding happens only after all bytes are read, so a multi-byte UTF-8 character
			// split across two reads stays whole.
			return new String(bytes.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * The message a task returns for a failed call: the expired sign-in text for HTTP 401, else
	 * the exception's message.
	 */
	static String messageOf(Context context, Exception e) {
		if (e instanceof HttpException && ((HttpException) e).code == HttpURLConnection.HTTP_UNAUTHORIZED) {
			return context.getString(R.string.refresh_token_expired);
		}
		// Falls back to toString when the exception has no message, so the task never returns null
		// for a failure.
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/**
	 * Replaces the favourite projects and their activities with those of a /favorites answer, in
	 * one transaction that is rolled back when storing fails.
	 */
	static void storeFavorites(Context context, JSONObject answer) throws JSONException {
		// Both arrays are read before the transaction opens, so a missing key throws before any
		// row is deleted.
		JSONArray projects = answer.getJSONArray("projects");
		JSONArray activities = answer.getJSONArray("activities");

		Transaction tx = DbHelper.createTransaction(context);
		tx.begin();
		try {
			tx.delete(Project.TABLE_NAME, null, null);
			for (int i = 0; i < projects.length(); i++) {
				JSONObject p = projects.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("project_id", p.getString("project_id"));
				values.put("sub_project_id", p.getString("sub_project_id"));
				values.put("local_name", p.optString("local_name", ""));
				values.put("is_dummy", p.optInt("is_dummy", 0));
				tx.insert(Project.TABLE_NAME, values);
			}

			tx.delete(ProjectActivity.TABLE_NAME, null, null);
			for (int i = 0; i < activities.length(); i++) {
				JSONObject a = activities.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("project_id", a.getString("project_id"));
				values.put("sub_project_id", a.getString("sub_project_id"));
				values.put("short_name", a.getString("short_name"));
				values.put("description", a.optString("description", ""));
				tx.insert(ProjectActivity.TABLE_NAME, values);
			}
			// After commit isActive is false, so the finally block leaves the stored rows in
			// place.
			tx.commit();
		} finally {
			// Reached without commit when an insert or JSON read threw; the rollback restores the
			// old favourites and the exception still reaches the caller.
			if (tx.isActive()) {
				tx.rollback();
			}
		}
	}
}
