/*
 * Serves a loopback HTTP endpoint that keeps push subscriptions in memory: each request's query is
 * decoded into parameters, answer maps the path and those parameters to a JSON reply, and the
 * handler sends it with status 200. A repeated /sub for the same did and token replaces the stored
 * entry with a new subKey.
 */
package com.dps.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Small replacement for the push server, on loopback: keeps, per did, the tokens subscribed with
 * their agent and app name. GET /sub?did=&token=&ag=&app= answers {"ret":0,"subKey":"..."},
 * GET /unsub?did=&token= removes the token and answers {"ret":0}; a request without did or token
 * is refused with {"ret":-1000}. It sends no notifications.
 */
public class PushServer {

	private static final int ERROR_INVALID_PARAMETER = -1000;

	/**
	 * did -> token -> "agent/app/subKey".
	 */
	public final Map<String, Map<String, String>> subscriptions = new ConcurrentHashMap<String, Map<String, String>>();
	private final HttpServer server;

	public PushServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String reply = answer(exchange.getRequestURI().getPath(), query(exchange.getRequestURI().getRawQuery()));
				byte[] body = reply.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
		});
		server.start();
	}

	private String answer(String path, Map<String, String> params) {
		String did = params.get("did");
		String token = params.get("token");
		if (did == null || did.isEmpty() || token == null || token.isEmpty()) {
			return "{\"ret\":" + ERROR_INVALID_PARAMETER + "}";
		}
		if ("/sub".equals(path)) {
			String subKey = UUID.randomUUID().toString().replace("-", "");
			Map<String, String> tokens = subscriptions.computeIfAbsent(did, k -> new ConcurrentHashMap<String, String>());
			tokens.put(token, params.get("ag") + "/" + params.get("app") + "/" + subKey);
			return "{\"ret\":0,\"subKey\":\"" + subKey + "\"}";
		}
		if ("/unsub".equals(path)) {
			Map<String, String> tokens = subscriptions.get(did);
			if (tokens != null) {
				tokens.remove(token);
			}
			return "{\"ret\":0}";
		}
		return "{\"ret\":" + ERROR_INVALID_PARAMETER + "}";
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (raw == null) {
			return params;
		}
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return params;
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		new PushServer(port);
		System.out.println("Push server listening on 127.0.0.1:" + port);
	}
}
