// Stand-in for the login and upload servers that the Gitless Upload part's ApiClient calls. Login
// checks the email and password it was started with and issues a token that every other path
// checks, but the PUT to an issued upload URL. It keeps the uploaded bytes and the repositories of
// each project. Start: UploadServer <port> <email> <password>
package com.belsatro.stubs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

public class UploadServer extends StubServer {
	private static final Pattern UPLOAD = Pattern.compile("/files/(\\d+)");
	private static final Pattern UPDATE = Pattern.compile("/api/v1/test-projects/(\\d+)/update-script-repo");

	/** A repository as the server keeps it; version counts its uploads. */
	public record Repository(String id, String name, String description, String projectId, String uploadedPath,
			int version) {
	}

	private final String email;
	private final String password;
	private final Set<String> tokens = new HashSet<>();
	private final List<String> pendingUploads = new ArrayList<>();
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final List<Repository> repositories = new ArrayList<>();

	public UploadServer(int port, String email, String password) throws IOException {
		super(port);
		this.email = email;
		this.password = password;
	}

	public static void main(String[] args) throws IOException {
		UploadServer server = new UploadServer(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("Upload stand-in on http://127.0.0.1:" + server.start());
	}

	public synchronized List<Repository> getRepositories() {
		return new ArrayList<>(repositories);
	}

	public synchronized byte[] getUpload(String path) {
		return uploads.get(path);
	}

	@Override
	protected synchronized Object[] handle(String method, String path, HttpExchange exchange) throws IOException {
		if (method.equals("POST") && path.equals("/v1/auth/login")) {
			JsonObject login = json(exchange, JsonObject.class);
			if (!email.equals(login.get("email").getAsString()) || !password.equals(login.get("password").getAsString())) {
				return answer(401, Map.of("error", "wrong email or password"));
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return answer(200, Map.of("data", Map.of("jwt", token)));
		}
		Matcher upload = UPLOAD.matcher(path);
		if (method.equals("PUT") && upload.matches() && Integer.parseInt(upload.group(1)) < pendingUploads.size()) {
			uploads.put(pendingUploads.get(Integer.parseInt(upload.group(1))), body(exchange));
			return answer(200, Map.of());
		}
		if (!tokens.contains(bearer(exchange))) {
			return answer(401, Map.of("error", "invalid token"));
		}
		Map<String, String> query = query(exchange);
		if (method.equals("GET") && path.equals("/api/v1/files/upload-url")) {
			String objectName = query.get("objectName");
			String uploadedPath = "projects/" + query.get("projectId") + "/uploads/" + pendingUploads.size() + "/"
					+ objectName.substring(objectName.lastIndexOf('/') + 1);
			String uploadUrl = "http://127.0.0.1:" + getPort() + "/files/" + pendingUploads.size();
			pendingUploads.add(uploadedPath);
			return answer(200, Map.of("path", uploadedPath, "uploadUrl", uploadUrl));
		}
		if (method.equals("POST") && path.equals("/api/v1/search")) {
			JsonObject search = json(exchange, JsonObject.class);
			String projectId = search.getAsJsonArray("conditions").get(0).getAsJsonObject().get("value").getAsString();
			List<Object> content = new ArrayList<>();
			repositories.stream().filter(repository -> repository.projectId().equals(projectId))
					.forEach(repository -> content.add(Map.of("id", repository.id(), "name", repository.name())));
			return answer(200, Map.of("content", content));
		}
		if (method.equals("POST") && !uploads.containsKey(query.get("uploadedPath"))) {
			return answer(400, Map.of("error", "nothing uploaded at " + query.get("uploadedPath")));
		}
		if (method.equals("POST") && path.equals("/api/v1/test-projects/upload-script-repo")) {
			Repository created = new Repository(String.valueOf(repositories.size() + 1), query.get("name"),
					query.get("description"), query.get("projectId"), query.get("uploadedPath"), 1);
			repositories.add(created);
			return answer(200, created);
		}
		Matcher update = UPDATE.matcher(path);
		if (method.equals("POST") && update.matches()) {
			for (int index = 0; index < repositories.size(); index++) {
				Repository old = repositories.get(index);
				if (old.id().equals(update.group(1))) {
					Repository updated = new Repository(old.id(), old.name(), old.description(), old.projectId(),
							query.get("uploadedPath"), old.version() + 1);
					repositories.set(index, updated);
					return answer(200, updated);
				}
			}
		}
		return answer(404, Map.of("error", "no such repository or path"));
	}
}
