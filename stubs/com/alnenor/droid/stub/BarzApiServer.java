// Stand-in for the Barz API server: a small HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 that
// serves the nodes it is given. GET /nodes?ids=1|2[&type=T] and GET /locations?manifest_id=N[&tags=a,b]
// answer a JSON array of the matching nodes.
package com.alnenor.droid.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarzApiServer {
	private final JSONArray mNodes;
	private HttpServer mServer;
	private int mPort;

	public BarzApiServer(JSONArray nodes) {
		mNodes = nodes;
	}

	// Binds 127.0.0.1 on a free port and returns that port.
	public int start() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
		mPort = mServer.getAddress().getPort();
		return mPort;
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mPort + "/";
	}

	public void stop() {
		if (mServer != null) {
			mServer.stop(0);
			mServer = null;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			if (!"GET".equals(exchange.getRequestMethod())) {
				status = 405;
				body = "";
			} else if ("/nodes".equals(path)) {
				body = nodes(query).toString();
			} else if ("/locations".equals(path)) {
				body = locations(query).toString();
			} else {
				status = 404;
				body = "";
			}
		} catch (RuntimeException e) {
			status = 400;
			body = String.valueOf(e);
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static Map<String, String> parseQuery(String raw) {
		Map<String, String> query = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
		return query;
	}

	// The nodes whose nid is among the piped ids, and of the type when one (other than ALL) is given.
	private JSONArray nodes(Map<String, String> query) {
		List<Long> ids = new ArrayList<>();
		for (String id : query.getOrDefault("ids", "").split("\\|")) {
			if (!id.trim().isEmpty()) {
				ids.add(Long.parseLong(id.trim()));
			}
		}
		String type = query.get("type");
		boolean anyType = type == null || type.isEmpty() || "ALL".equalsIgnoreCase(type);
		JSONArray result = new JSONArray();
		for (int i = 0; i < mNodes.length(); i++) {
			JSONObject node = mNodes.optJSONObject(i);
			if (ids.contains(node.optLong("nid")) && (anyType || type.equalsIgnoreCase(node.optString("type")))) {
				result.put(node);
			}
		}
		return result;
	}

	// The located nodes of the package (category_id = manifest_id) carrying one of the comma-separated
	// tags ("%2C" stands for a comma inside a name); all of the package's located nodes without tags.
	private JSONArray locations(Map<String, String> query) {
		long manifestId = Long.parseLong(query.get("manifest_id").trim());
		List<String> tags = new ArrayList<>();
		for (String tag : query.getOrDefault("tags", "").split(",")) {
			if (!tag.trim().isEmpty()) {
				tags.add(tag.trim().replace("%2C", ","));
			}
		}
		JSONArray result = new JSONArray();
		for (int i = 0; i < mNodes.length(); i++) {
			JSONObject node = mNodes.optJSONObject(i);
			boolean located = node.optDouble("lat", 0) != 0 || node.optDouble("lon", 0) != 0;
			if (located && node.optLong("category_id") == manifestId && hasOneOf(node, tags)) {
				result.put(node);
			}
		}
		return result;
	}

	private static boolean hasOneOf(JSONObject node, List<String> tags) {
		if (tags.isEmpty()) {
			return true;
		}
		JSONArray nodeTags = node.optJSONArray("tags");
		for (int i = 0; nodeTags != null && i < nodeTags.length(); i++) {
			if (tags.contains(nodeTags.optString(i))) {
				return true;
			}
		}
		return false;
	}
}
