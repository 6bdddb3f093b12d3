// Base of the stand-in servers: a small HTTP server on loopback that answers JSON and logs each request.
package com.belsatro.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public abstract class StubServer {
	protected static final Gson GSON = new Gson();

	private final HttpServer server;

	protected StubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			int status;
			Object answer;
			try {
				Object[] result = handle(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange);
				status = (Integer) result[0];
				answer = result[1];
			} catch (RuntimeException e) {
				status = 400;
				answer = Map.of("error", String.valueOf(e.getMessage()));
			}
			System.out.println("[" + getClass().getSimpleName() + "] " + exchange.getRequestMethod() + " "
					+ exchange.getRequestURI() + " -> " + status);
			byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	/** Answers {status, body to send as JSON}. */
	protected abstract Object[] handle(String method, String path, HttpExchange exchange) throws IOException;

	/** Starts serving and gives the port, which the system picks when 0 was asked for. */
	public int start() {
		server.start();
		return getPort();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	protected static Object[] answer(int status, Object body) {
		return new Object[] { status, body };
	}

	protected static String bearer(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		return header != null && header.startsWith("Bearer ") ? header.substring("Bearer ".length()) : null;
	}

	protected static byte[] body(HttpExchange exchange) throws IOException {
		try (InputStream in = exchange.getRequestBody()) {
			return in.readAllBytes();
		}
	}

	protected static <T> T json(HttpExchange exchange, Class<T> type) throws IOException {
		return GSON.fromJson(new String(body(exchange), StandardCharsets.UTF_8), type);
	}

	protected static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				parameters.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return parameters;
	}
}
