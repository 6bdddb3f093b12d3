/*
 * Builds the test-session REST calls from plugin preferences and sends them through an APIClient.
 * getTestSessionId reloads lab id, build session id, stage, timeout and listener flag from the
 * preference store into the fields and posts them; when the flag is on, it writes the
 * pretty-printed reply to a file in the project folder. getExcludeTest does the same for a
 * session's exclusion list, and sendDelete and sendTestEvent target that session's path. Each of
 * these reads the base URL from the store and rebuilds the client with the stored token. Because
 * listenerEnabled is shared state, getExcludeTest writes its file only if the constructor or an
 * earlier getTestSessionId turned the flag on.
 */
package com.belsatro.plugin.sealights;

import com.belsatro.platform.api.exception.InvalidDataTypeFormatException;
import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.plugin.restclient.APIClient;
import com.belsatro.plugin.restclient.APIException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.simple.JSONObject;

public class SealightsConnector implements SealightsComponent {

	private String url;
	private String agentToken;
	private String labId;
	private String testStage;
	private String buildSessionId;
	private Long sessionTimeout;
    /**
     * Primitive, so the no-argument instance starts with false until getTestSessionId reads the
     * stored flag.
     */
    private boolean listenerEnabled;

	/**
	 * Replaced by a store-configured client in every session call; only getExecutionsStatusList
	 * uses the one built in the constructor.
	 */
	private APIClient apiClient;

	/**
	 * The version 1 paths serve session creation, deletion and events; the version 2 path below
	 * serves exclusions.
	 */
	private static final String SL_API_V1_TESTSESSION = "/sl-api/v1/test-sessions";
	private static final String SL_API_V1_EXECUTIONS = "/sl-api/v1/executions";
	private static final String SL_API_V2_TESTSESSION = "/sl-api/v2/test-sessions";
	/**
	 * These key names serve both as query parameter names in getExecutionsStatusList and as JSON
	 * body keys in getTestSessionId.
	 */
	public static final String LAB_ID = "labId";
	public static final String BUILD_SESSION_ID = "bsid";
	public static final String TEST_STAGE = "testStage";
	public static final String SESSION_TIMEOUT = "sessionTimeout";
	private static final String EXCLUDE_TESTS = "/exclude-tests";

    private static final String SEALIGHTS_FOLDER = "Sealights";
	/**
	 * Set only by getInstance, never by the constructors.
	 */
	private static SealightsConnector instance;


	public SealightsConnector(String url, String agentToken, String labId, String testStage, String buildSessionId,
							  Long sessionTimeout,boolean listenerEnabled) {

		this.url = url;
		this.agentToken = agentToken;
		this.labId = labId;
		this.testStage = testStage;
		this.buildSessionId = buildSessionId;
		this.sessionTimeout = sessionTimeout;
        this.listenerEnabled = listenerEnabled;

        if (this.listenerEnabled){
            System.out.println("Sealights test listener enabled!");
        }else{
            System.out.println("Sealights test listener NOT enabled!");
        }

		this.apiClient = new APIClient();
		this.apiClient.setAgentToken(agentToken);
	}

	public SealightsConnector(String url, String agentToken, String labId, String testStage, String buildSessionId,
			Long sessionTimeout) {
        this(url, agentToken, labId, testStage, buildSessionId, sessionTimeout, false);
	}



    /**
     * Builds a fresh client on every call and stores it in apiClient; its token comes from the
     * plugin store, empty if unset, so a token passed to the constructor no longer applies
     * afterwards.
     */
    public APIClient getAPIClient() throws ResourceException {
		apiClient = new APIClient();
		PluginPreference pluginStore = getPluginStore();
		apiClient.setAgentToken(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_AGENT_TOKEN, ""));
		return apiClient;
	}

	public SealightsConnector() {
	}

	/**
	 * Lazily creates one shared no-argument instance and returns it on later calls; its url and
	 * string fields start null, while the store-based methods read their own settings.
	 */
	public static SealightsConnector getInstance() {
		if (instance == null) {
			System.out.println("Getting default instance!");
			instance = new SealightsConnector();
		}
		return instance;
	}

	/**
	 * Reads the stored base URL on every call instead of the url field; an unset value gives a
	 * relative address, and URI.toURL then throws IllegalArgumentException because the URI is not
	 * absolute.
	 */
	public String getUrl() throws ResourceException {
		PluginPreference pluginStore = getPluginStore();
		return pluginStore.getString(SealightsContains.PREF_SEALIGHTS_URL, "");
	}

	/**
	 * Uses the current apiClient as it stands, without refreshing the token from the store.
	 */
	private Object sendGet(String url) throws IOException, URISyntaxException, GeneralSecurityException, APIException {
		System.out.println("Sending GET request to: " + url);
		return this.apiClient.sendGet(url);
	}

	/**
	 * labId, buildSessionId and testStage must be non-null, since each is compared with equals.
	 * Example: with labId and buildSessionId empty and testStage Smoke, the query gets
	 * testStage=Smoke followed by labId set to a single space. A reply that is not a JSON object
	 * fails the cast with ClassCastException.
	 */
	public JSONObject getExecutionsStatusList() throws IOException, URISyntaxException, GeneralSecurityException, APIException {
		URIBuilder builder = new URIBuilder(String.format("%s%s", this.url, SealightsConnector.SL_API_V1_EXECUTIONS));
		if (!labId.equals("")) {
			builder.addParameter(SealightsConnector.LAB_ID, labId);
		}
		if (!buildSessionId.equals("")) {
			builder.addParameter(SealightsConnector.BUILD_SESSION_ID, buildSessionId);
		}
		if (!testStage.equals("")) {
			builder.addParameter(SealightsConnector.TEST_STAGE, testStage);
		}
		if (labId.equals("") && buildSessionId.equals("")) {
			builder.addParameter(SealightsConnector.LAB_ID, " ");

		}
		return (JSONObject) this.sendGet(builder.build().toURL().toString());
	}

	/**
	 * Resolves fileName inside the SEALIGHTS_FOLDER subfolder of the current project's folder,
	 * creating that one folder level if it does not exist.
	 */
	private File getProjectFile(String fileName) throws ResourceException {
		ProjectEntity project = ApplicationManager.getInstance().getProjectManager().getCurrentProject();
		String projectDir = project.getFolderLocation();
		File sealightsDir = new File(projectDir, SealightsConnector.SEALIGHTS_FOLDER);
		if (!sealightsDir.exists()) {
			System.out.println("Creating Sealights directory: " + sealightsDir.getAbsolutePath());
			sealightsDir.mkdir();
		}
		return new File(sealightsDir, fileName);
	}

	/**
	 * Re-indents compact JSON with four spaces per level, breaks the line after braces, brackets
	 * and commas, and drops whitespace outside strings. Example: {"a":[1,2]} becomes six lines: {
	 * at zero, "a": [ at four, 1, and 2 at eight, ] at four and } at zero. Any exception falls
	 * back to the unformatted toString().
	 */
	private String formatJson(Object obj) {
		try {
			// First get the JSON string using toJSONString()
			String jsonStr;
			if (obj instanceof JSONObject) {
				jsonStr = ((JSONObject) obj).toJSONString();
			} else {
				jsonStr = obj.toString();
			}
			
			// Then format it manually
			StringBuilder sb = new StringBuilder();
			int indentLevel = 0;
			boolean inQuotes = false;
			char previousChar = 0;
			
			for (char c : jsonStr.toCharArray()) {
				// A quote right after an escaping backslash is an escaped quote inside a string, so
				// it does not toggle the in-string state.
				if (c == '"' && previousChar != '\\') {
					inQuotes = !inQuotes;
					sb.append(c);
				} else if (inQuotes) {
					sb.append(c);
				} else {
					switch (c) {
						case '{':
						case '[':
							sb.append(c).append('\n');
							indentLevel++;
							sb.append("    ".repeat(indentLevel));
							break;
						case '}':
						case ']':
							sb.append('\n');
							// An unmatched closer makes indentLevel negative, and String.repeat
							// then throws IllegalArgumentException, which lands in the fallback
							// below.
							indentLevel--;
							sb.append("    ".repeat(indentLevel)).append(c);
							break;
						case ',':
							sb.append(c).append('\n').append("    ".repeat(indentLevel));
							break;
						case ':':
							sb.append(c).append(' ');
							break;
						default:
							if (!Character.isWhitespace(c)) {
								sb.append(c);
							}
					}
				}
				// An escaped backslash, as in "C:\\", escapes nothing after it.
				previousChar = (c == '\\' && previousChar == '\\') ? 0 : c;
			}
			return sb.toString();
		} catch (Exception e) {
			System.out.println("Warning: Could not format JSON, falling back to toString(): " + e.getMessage());
			return obj.toString();
		}
	}
	/**
	 * Reloads lab id, build session id, stage, timeout and listener flag from the store into the
	 * fields, then posts them as the session request. With nothing stored, the body holds an empty
	 * labId and bsid, the default stage and a sessionTimeout of 14400. A non-numeric stored
	 * timeout throws NumberFormatException before any request is sent.
	 */
	public JSONObject getTestSessionId() throws ResourceException, URISyntaxException, IOException, GeneralSecurityException, APIException, InvalidDataTypeFormatException {
		URIBuilder builder = new URIBuilder(String.format("%s%s", this.getUrl(), SealightsConnector.SL_API_V1_TESTSESSION));
		Map<String, Object> requestBody = new HashMap<>();
		PluginPreference pluginStore = getPluginStore();

		this.labId = pluginStore.getString(SealightsContains.PREF_SEALIGHTS_LAB_ID, "");
		this.buildSessionId = pluginStore.getString(SealightsContains.PREF_SEALIGHTS_BUILD_SESSION_ID, "");
		this.testStage = pluginStore.getString(SealightsContains.PREF_SEALIGHTS_TEST_STAGE, "Katalon Tests");
		this.sessionTimeout = Long.parseLong(pluginStore.getString(SealightsContains.PREF_SEALIGHTS_SESSION_TIMEOUT, "14400"));
		this.listenerEnabled  = pluginStore.getBoolean(SealightsContains.PREF_SEALIGHTS_LISTENER_ENABLED, false);

		requestBody.put(SealightsConnector.LAB_ID, this.labId);
		requestBody.put(SealightsConnector.BUILD_SESSION_ID, this.buildSessionId);
		requestBody.put(SealightsConnector.TEST_STAGE, this.testStage);
		requestBody.put(SealightsConnector.SESSION_TIMEOUT, this.sessionTimeout);
		this.apiClient = this.getAPIClient();
		System.out.println("Getting testSessionId from Sealights: " + builder.build().toURL().toString());
		Object response;
		try {
			response = this.apiClient.sendPost(builder.build().toURL().toString(), requestBody);
			System.out.println("Received testSessionId: " + formatJson(response));
		} catch (Exception e) {
			System.out.println("Exception while calling Sealights for testSessionId: " + e.getMessage());
			e.printStackTrace();
			// The same exception is rethrown after logging, so callers still see the request
			// failure.
			throw e;
		}
		
		// A failed file write is rethrown, so the caller gets the IOException instead of the
		// response even though the session request succeeded.
		if(this.listenerEnabled) {
			// Write the response to a file in the project directory
			File file = getProjectFile("sealights_test_session_id.json");
			System.out.println("Writing Sealights test ID to file: " + file.getAbsolutePath());
			// FileWriter replaces any earlier contents of the file.
			try (FileWriter fileWriter = new FileWriter(file)) {
				fileWriter.write(formatJson(response));
				System.out.println("Successfully wrote Sealights test session ID to file: " + file.getAbsolutePath());
			} catch (IOException e) {
				System.out.println("Failed to write Sealights test session ID to file " + file.getAbsolutePath() + ": " + e.getMessage());
				e.printStackTrace();
				throw e;
			}
		}else {
			System.out.println("Skipping sealights_test_session_id.json");
		}
	
		return (JSONObject) response;
	}

	/**
	 * The id is appended to the path as given; characters not allowed in a URI make URIBuilder
	 * throw URISyntaxException.
	 */
	public void sendDelete(String testSessionId) throws URISyntaxException, ResourceException, IOException, GeneralSecurityException, APIException {
		URIBuilder builder = new URIBuilder(String.format("%s%s%s", this.getUrl(), SealightsConnector.SL_API_V1_TESTSESSION, "/" + testSessionId));
		this.apiClient = this.getAPIClient();
		System.out.println("Sending delete request for testSessionId: " + builder.build().toURL().toString());
		this.apiClient.sendDelete(builder.build().toURL().toString());
		System.out.println("Successfully deleted testSessionId: " + testSessionId);
	}

	/**
	 * Posts the list as a JSON array to the same session path that sendDelete targets.
	 */
	public void sendTestEvent(String testSessionId, List<Map<String, Object>> data) throws URISyntaxException, ResourceException, MalformedURLException, IOException, GeneralSecurityException, APIException {
		URIBuilder builder = new URIBuilder(String.format("%s%s%s", this.getUrl(), SealightsConnector.SL_API_V1_TESTSESSION, "/" + testSessionId));
		this.apiClient = this.getAPIClient();
		System.out.println("Sending testEvent to Sealights: " + builder.build().toURL().toString());
		this.apiClient.sendTestEvent(builder.build().toURL().toString(), data);
		System.out.println("Successfully sent testEvent for testSessionId: " + testSessionId);
	}

	/**
	 * Example: id abc gives the stored URL followed by /sl-api/v2/test-sessions/abc/exclude-tests.
	 */
	public JSONObject getExcludeTest(String testSessionId) throws ResourceException, URISyntaxException, IOException, GeneralSecurityException, APIException {
		URIBuilder builder = new URIBuilder(String.format("%s%s%s%s", this.getUrl(), SealightsConnector.SL_API_V2_TESTSESSION, "/" + testSessionId, SealightsConnector.EXCLUDE_TESTS));
		this.apiClient = this.getAPIClient();
		System.out.println("Getting exclude test from Sealights: " + builder.build().toURL().toString());
		Object response = this.apiClient.getExcludeTest(builder.build().toURL().toString());
		System.out.println("Received testExclude response: " + formatJson(response));
        // Reads the field left by the constructor or by the last getTestSessionId call; the stored
        // flag is not reread here.
        if (listenerEnabled){
			// Write the response to a file in the project directory
			File file = getProjectFile("sealights_excluded_tests.json");
			System.out.println("Writing Sealights excluded tests to file: " + file.getAbsolutePath());
			try (FileWriter fileWriter = new FileWriter(file)) {
				fileWriter.write(formatJson(response));
				System.out.println("Successfully wrote excluded tests to file: " + file.getAbsolutePath());
			} catch (IOException e) {
				System.out.println("Failed to write excluded tests to file " + file.getAbsolutePath() + ": " + e.getMessage());
				e.printStackTrace();
				throw e;
			}
		}else {
			System.out.println("Skipping sealights_excluded_tests.json");
		}

		

		return (JSONObject) response;
	}

}
