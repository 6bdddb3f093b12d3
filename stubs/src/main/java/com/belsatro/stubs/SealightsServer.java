// Stand-in for the Sealights server, for the paths that SealightsConnector calls. It checks the
// Bearer agent token it was started with, opens numbered test sessions, answers each session with
// the excluded test names it was started with, keeps the results posted to a session and refuses
// unknown or deleted sessions. Start: SealightsServer <port> <agent token> [excluded test name ...]
package com.belsatro.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public class SealightsServer extends StubServer {
	private static final Pattern SESSION = Pattern.compile("/sl-api/v1/test-sessions/([^/]+)");
	private static final Pattern EXCLUDE_TESTS = Pattern.compile("/sl-api/v2/test-sessions/([^/]+)/exclude-tests");

	private final String agentToken;
	private final List<String> excludedTests;
	private final Map<String, Map<String, Object>> openSessions = new LinkedHashMap<>();
	private final Map<String, List<Object>> results = new LinkedHashMap<>();

	public SealightsServer(int port, String agentToken, List<String> excludedTests) throws IOException {
		super(port);
		this.agentToken = agentToken;
		this.excludedTests = excludedTests;
	}

	public static void main(String[] args) throws IOException {
		SealightsServer server = new SealightsServer(Integer.parseInt(args[0]), args[1],
				Arrays.asList(args).subList(2, args.length));
		System.out.println("Sealights stand-in on http://127.0.0.1:" + server.start());
	}

	/** The results posted to a session, deleted or not, in the order they came; null for an unknown id. */
	public synchronized List<Object> getResults(String testSessionId) {
		return results.get(testSessionId);
	}

	public synchronized List<String> getTestSessionIds() {
		return new ArrayList<>(results.keySet());
	}

	public synchronized boolean isOpen(String testSessionId) {
		return openSessions.containsKey(testSessionId);
	}

	@Override
	protected synchronized Object[] handle(String method, String path, HttpExchange exchange) throws IOException {
		if (!agentToken.equals(bearer(exchange))) {
			return answer(401, Map.of("error", "invalid agent token"));
		}
		if (method.equals("GET") && path.equals("/sl-api/v1/executions")) {
			List<Object> executions = new ArrayList<>();
			openSessions.forEach((id, session) -> executions.add(Map.of("testSessionId", id, "settings", session)));
			return answer(200, Map.of("data", executions));
		}
		if (method.equals("POST") && path.equals("/sl-api/v1/test-sessions")) {
			String id = String.valueOf(results.size() + 1);
			openSessions.put(id, json(exchange, Map.class));
			results.put(id, new ArrayList<>());
			return answer(200, Map.of("data", Map.of("testSessionId", id)));
		}
		Matcher excludeTests = EXCLUDE_TESTS.matcher(path);
		if (method.equals("GET") && excludeTests.matches() && isOpen(excludeTests.group(1))) {
			List<Object> names = new ArrayList<>();
			excludedTests.forEach(name -> names.add(Map.of("testName", name)));
			return answer(200, Map.of("data", Map.of("excludedTests", names)));
		}
		Matcher session = SESSION.matcher(path);
		if (session.matches() && isOpen(session.group(1))) {
			if (method.equals("POST")) {
				results.get(session.group(1)).addAll(json(exchange, List.class));
				return answer(200, Map.of());
			}
			if (method.equals("DELETE")) {
				openSessions.remove(session.group(1));
				return answer(200, Map.of());
			}
		}
		return answer(404, Map.of("error", "no such session or path"));
	}
}
