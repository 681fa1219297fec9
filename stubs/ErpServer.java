// Stand-in for the company's ERP server (basic data, favourite projects, project search), used for
// runs and tests. It serves the data files of one folder (see the *.tsv files next to this file) and
// keeps the favourites added while it runs in memory.
//
// Run:   java stubs/ErpServer.java [port] [data folder]      (defaults 8080 and stubs)
// Tests: HttpServer server = ErpServer.start(0, Paths.get("stubs")); ... server.stop(0);
//
// Data files: UTF-8, one record a line, fields separated by tabs; empty lines and lines starting
// with # are skipped.
package com.draterio.erpstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ErpServer {

	private static final String TOP_LEVEL = " ";

	private final List<String[]> companies;
	private final Map<String, String> configuration;
	private final List<String[]> expenseCodes;
	private final List<String[]> projects;
	private final List<String[]> subProjects;
	private final List<String[]> activities;
	private final List<String[]> favorites;

	private ErpServer(Path dataDir) throws IOException {
		companies = read(dataDir, "companies.tsv");
		configuration = new LinkedHashMap<>();
		for (String[] c : read(dataDir, "configuration.tsv")) {
			configuration.put(c[0], c[1].trim());
		}
		expenseCodes = read(dataDir, "expense_codes.tsv");
		projects = read(dataDir, "projects.tsv");
		subProjects = read(dataDir, "sub_projects.tsv");
		activities = read(dataDir, "activities.tsv");
		favorites = read(dataDir, "favorites.tsv");
	}

	public static HttpServer start(int port, Path dataDir) throws IOException {
		ErpServer erp = new ErpServer(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", erp::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs");
		HttpServer server = start(port, dataDir);
		System.out.println("ERP stand-in on http://localhost:" + server.getAddress().getPort() + "/ with the data of " + dataDir.toAbsolutePath());
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> params = parseQuery(ex.getRequestURI().getRawQuery());
			if (path.equals("/basicdata")) {
				send(ex, 200, "application/json", basicData());
			} else if (path.equals("/favorites")) {
				if (ex.getRequestMethod().equals("POST")) {
					addFavorite(ex, params);
				} else {
					send(ex, 200, "application/json", favoritesJson());
				}
			} else if (path.equals("/search")) {
				send(ex, 200, "application/json", search(params.get("query")));
			} else {
				send(ex, 404, "text/plain", "Not found: " + path);
			}
		} catch (RuntimeException e) {
			send(ex, 500, "text/plain", "Server error: " + e);
		} finally {
			ex.close();
		}
	}

	private String basicData() {
		StringBuilder sb = new StringBuilder("{\"companies\":[");
		for (int i = 0; i < companies.size(); i++) {
			String[] c = companies.get(i);
			if (i > 0) sb.append(',');
			sb.append("{\"company_id\":").append(quote(c[0]))
				.append(",\"name\":").append(quote(c[1]))
				.append(",\"is_current\":").append(c[2]).append('}');
		}
		sb.append("],\"configuration\":{");
		boolean first = true;
		for (Map.Entry<String, String> e : configuration.entrySet()) {
			if (!first) sb.append(',');
			first = false;
			sb.append(quote(e.getKey())).append(':').append(e.getValue());
		}
		sb.append("},\"expense_codes\":[");
		for (int i = 0; i < expenseCodes.size(); i++) {
			String[] e = expenseCodes.get(i);
			if (i > 0) sb.append(',');
			sb.append("{\"expense_rule\":").append(quote(e[0]))
				.append(",\"expense_code\":").append(quote(e[1]))
				.append(",\"description\":").append(quote(e[2]))
				.append(",\"price\":").append(e[3].isEmpty() ? "null" : new BigDecimal(e[3]).toPlainString())
				.append(",\"is_mileage\":").append(e[4]).append('}');
		}
		sb.append("]}");
		return sb.toString();
	}

	private synchronized String favoritesJson() {
		StringBuilder sb = new StringBuilder("{\"projects\":[");
		for (int i = 0; i < favorites.size(); i++) {
			String[] f = favorites.get(i);
			if (i > 0) sb.append(',');
			sb.append("{\"project_id\":").append(quote(f[0]))
				.append(",\"sub_project_id\":").append(quote(f[1]))
				.append(",\"local_name\":").append(quote(f[2]))
				.append(",\"is_dummy\":").append(f[3]).append('}');
		}
		sb.append("],\"activities\":[");
		boolean first = true;
		for (String[] f : favorites) {
			for (String[] a : activities) {
				if (a[0].equals(f[0]) && a[1].equals(f[1])) {
					if (!first) sb.append(',');
					first = false;
					sb.append("{\"project_id\":").append(quote(a[0]))
						.append(",\"sub_project_id\":").append(quote(a[1]))
						.append(",\"short_name\":").append(quote(a[2]))
						.append(",\"description\":").append(quote(a[3])).append('}');
				}
			}
		}
		sb.append("]}");
		return sb.toString();
	}

	private void addFavorite(HttpExchange ex, Map<String, String> params) throws IOException {
		String projectId = params.get("project_id");
		String subProjectId = params.get("sub_project_id");
		String localName = params.get("local_name");
		synchronized (this) {
			String[] existing = null;
			for (String[] f : favorites) {
				if (f[0].equals(projectId) && f[1].equals(subProjectId)) {
					existing = f;
				}
			}
			if (existing != null) {
				existing[2] = localName;
			} else {
				favorites.add(new String[] { projectId, subProjectId, localName, "0" });
			}
		}
		send(ex, 200, "application/json", favoritesJson());
	}

	private String search(String query) {
		String q = query.toLowerCase(Locale.ROOT);
		StringBuilder sb = new StringBuilder("{\"results\":[");
		boolean first = true;
		for (String[] p : projects) {
			if (!p[1].toLowerCase(Locale.ROOT).contains(q) && !p[2].toLowerCase(Locale.ROOT).contains(q)) {
				continue;
			}
			if (!first) sb.append(',');
			first = false;
			appendResult(sb, p, p[2], TOP_LEVEL, TOP_LEVEL);
			for (String[] s : subProjects) {
				if (s[0].equals(p[1])) {
					sb.append(',');
					appendResult(sb, p, s[3], s[1], s[2].isEmpty() ? TOP_LEVEL : s[2]);
				}
			}
		}
		sb.append("]}");
		return sb.toString();
	}

	private static void appendResult(StringBuilder sb, String[] project, String name, String subProjectId, String parent) {
		sb.append("{\"company\":").append(quote(project[0]))
			.append(",\"project_id\":").append(quote(project[1]))
			.append(",\"name\":").append(quote(name))
			.append(",\"sub_project_id\":").append(quote(subProjectId))
			.append(",\"parent_sub_project_id\":").append(quote(parent)).append('}');
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> params = new HashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return params;
		}
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}

	static String quote(String s) {
		StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\b': sb.append("\\b"); break;
			case '\f': sb.append("\\f"); break;
			default:
				if (c < 0x20 || c == '\u2028' || c == '\u2029') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.append('"').toString();
	}

	private static List<String[]> read(Path dataDir, String file) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
			if (line.trim().isEmpty() || line.startsWith("#")) {
				continue;
			}
			rows.add(line.split("\t", -1));
		}
		return rows;
	}
}
