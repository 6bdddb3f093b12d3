/*
 * Reports test results to a remote test-session service while tests run, but only when the enabled
 * preference is true. A suite or collection start event opens a session through the connector,
 * stores its id under a key built from the execution context, and loads the list of excluded test
 * names. The matching finish event turns each test case context into a name, start, end and status
 * map. It sends those maps, deletes the session and drops the key. A start must come before the
 * finish with the same key, or the finish runs with a null session id.
 */
package com.belsatro.plugin.sealights;

import com.belsatro.platform.api.event.EventListener;
import com.belsatro.platform.api.event.ExecutionEvent;
import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.execution.TestCaseExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteCollectionExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteExecutionContext;
import com.belsatro.platform.api.extension.EventListenerInitializer;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.plugin.restclient.APIException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.osgi.service.event.Event;

public class SealightsEventListenerInitializer implements EventListenerInitializer, SealightsComponent {

	private static final String TEST_CASE_NAME = "name";
	private static final String TEST_CASE_START_TIME = "start";
	private static final String TEST_CASE_END_TIME = "end";
	private static final String TEST_CASE_STATUS = "status";

	private static SealightsEventListenerInitializer instance;
	private SealightsConnector connector;
	/**
	 * Test ids to report as skipped; each start event replaces this list, so every later finish
	 * uses the list from the latest start.
	 */
	private List<String> excludeTestCasesList;
	/**
	 * Keyed by the string from getTestSuiteIdAndEventIdFromEventObject; an entry lives from its
	 * start event until its finish event is handled.
	 */
	private Map<String, String> testSuiteIdAndEventIdToTestSessionId;

	public static SealightsEventListenerInitializer getInstance() {
		if (instance == null) {
			return new SealightsEventListenerInitializer();
		}
		return instance;
	}

	public SealightsEventListenerInitializer() {
		this.testSuiteIdAndEventIdToTestSessionId = new HashMap<>();
		this.connector = SealightsConnector.getInstance();
	}

	@Override
	public void registerListener(EventListener listener) {
		// Any exception from handling is printed and swallowed here, so a failed remote call never
		// escapes into the event dispatch.
		listener.on(Event.class, event -> {
			try {
				handleEvent(event);
			} catch (Exception e) {
				System.out.println(e);
			}
		});
	}

	private void handleEvent(Event event)
			throws ResourceException, IOException, URISyntaxException, GeneralSecurityException, APIException {
		PluginPreference pluginStore = getPluginStore();
		boolean isIntegrationEnabled = pluginStore.getBoolean(SealightsContains.PREF_SEALIGHTS_ENABLED, false);
		if (!isIntegrationEnabled) {
			return;
		}
		// The execution payload is read from the event's "org.eclipse.e4.data" property and cast,
		// so that property must hold an ExecutionEvent.
		ExecutionEvent eventObject = (ExecutionEvent) event.getProperty("org.eclipse.e4.data");
		String testSuiteIdAndEventId = getTestSuiteIdAndEventIdFromEventObject(eventObject);
		String testSessionId = "";
		if ("KATALON_EXECUTION/TEST_SUITE_COLLECTION_STARTED".equals(event.getTopic())
				|| "KATALON_EXECUTION/TEST_SUITE_STARTED".equals(event.getTopic())) {
			testSessionId = getTestSessionId();
			testSuiteIdAndEventIdToTestSessionId.put(testSuiteIdAndEventId, testSessionId);
			// The exclusion list is fetched right after the session exists because the request
			// needs the new session id.
			excludeTestCasesList = getTestExclude(testSessionId);
		}
		// Looked up for every topic; on topics other than the two finish topics the value is never
		// used, so a null here does no harm.
		testSessionId = testSuiteIdAndEventIdToTestSessionId.get(testSuiteIdAndEventId);

		if ("KATALON_EXECUTION/TEST_SUITE_FINISHED".equals(event.getTopic())) {
			handleTestSuiteFinishedEvent(eventObject, excludeTestCasesList, testSessionId);
			// Removed only after sending succeeds; if sending throws, the entry stays in the map.
			testSuiteIdAndEventIdToTestSessionId.remove(testSuiteIdAndEventId);
		} else if ("KATALON_EXECUTION/TEST_SUITE_COLLECTION_FINISHED".equals(event.getTopic())) {
			handleTestSuiteCollectionFinishedEvent(eventObject, excludeTestCasesList, testSessionId);
			testSuiteIdAndEventIdToTestSessionId.remove(testSuiteIdAndEventId);
		}
	}

	/**
	 * Expects a response shaped like {"data":{"testSessionId":...}}; a missing "data" or id throws
	 * NullPointerException, which the listener catches.
	 */
	protected String getTestSessionId()
			throws IOException, URISyntaxException, GeneralSecurityException, APIException, ResourceException {
		JSONObject response = this.connector.getTestSessionId();
		JSONObject responseValue = (JSONObject) response.get("data");
		return responseValue.get("testSessionId").toString();
	}

	private void handleTestSuiteCollectionFinishedEvent(ExecutionEvent eventObject, List<String> excludeTestCasesList,
			String testSessionId) throws IOException, URISyntaxException, GeneralSecurityException, APIException,
			ResourceException {
		TestSuiteCollectionExecutionContext testSuiteCollectionContext = (TestSuiteCollectionExecutionContext) eventObject
				.getExecutionContext();
		List<Map<String, Object>> data = getTestResultFromTestSuiteCollection(excludeTestCasesList,
				testSuiteCollectionContext);
		handleTestEventFinish(testSessionId, data);
		System.out.println("Data(collections): " + data);
	}

	/**
	 * Joins the results of every suite in the collection into one list, in the order
	 * getTestSuiteResults returns them, so one send covers the whole collection.
	 */
	private List<Map<String, Object>> getTestResultFromTestSuiteCollection(List<String> excludeTestCasesList,
			TestSuiteCollectionExecutionContext testSuiteCollectionContext) {
		List<Map<String, Object>> data = new ArrayList<>();
		testSuiteCollectionContext.getTestSuiteResults()
				.forEach(testSuiteExecutionContext -> data.addAll(
						getTestResultFromTestSuite(testSuiteExecutionContext, excludeTestCasesList)));
		return data;
	}

	private void handleTestSuiteFinishedEvent(ExecutionEvent eventObject, List<String> excludeTestCasesList,
			String testSessionId) throws IOException, URISyntaxException, GeneralSecurityException, APIException,
			ResourceException {
		TestSuiteExecutionContext testSuiteContext = (TestSuiteExecutionContext) eventObject.getExecutionContext();
		List<Map<String, Object>> data = getTestResultFromTestSuite(testSuiteContext, excludeTestCasesList);
		handleTestEventFinish(testSessionId, data);
	}

	private List<Map<String, Object>> getTestResultFromTestSuite(TestSuiteExecutionContext testSuiteContext,
			List<String> excludeTestCasesList) {
		// Cases whose conversion failed come back as null and are dropped, so one bad case does
		// not block the rest of the batch.
		return testSuiteContext.getTestCaseContexts().stream()
				.map(this::convertTestCaseContextToSealightsTestEvent)
				.filter(map -> map != null)
				.collect(Collectors.toList());
	}

	/**
	 * Sends first and deletes second; if sending throws, the session is not deleted.
	 */
	private void handleTestEventFinish(String testSessionId, List<Map<String, Object>> data)
			throws ResourceException, IOException, URISyntaxException, GeneralSecurityException, APIException {
		System.out.println("Sending test event...");
		System.out.println("Data: " + data);
		sendTestEvent(testSessionId, data);
		System.out.println("Sent test event.");
		System.out.println("Deleting test session...");
		deleteTestSession(testSessionId);
		System.out.println("Test session was deleted.");
	}

	/**
	 * Exclusion is matched by exact equality between the case id and the fetched test names; any
	 * exception while building the map yields null instead.
	 */
	private Map<String, Object> convertTestCaseContextToSealightsTestEvent(
			TestCaseExecutionContext testCaseExecutionContext) {
		try {
			Map<String, Object> resultMap = new HashMap<>();
			resultMap.put(TEST_CASE_NAME, testCaseExecutionContext.getId());
			resultMap.put(TEST_CASE_START_TIME, testCaseExecutionContext.getStartTime());
			resultMap.put(TEST_CASE_END_TIME, testCaseExecutionContext.getEndTime());
			// if test case exclude
			if (excludeTestCasesList.contains(testCaseExecutionContext.getId())) {
				resultMap.put(TEST_CASE_STATUS, TestCaseStatus.skipped.toString());
			} else {
				resultMap.put(TEST_CASE_STATUS, convertTestCaseStatus(testCaseExecutionContext.getTestCaseStatus()));
			}
			return resultMap;
		} catch (Exception e) {
			e.printStackTrace();
			// if exception then ignore
		}
		return null;
	}

	/**
	 * Case-insensitive: "PASSED" becomes "passed" and "Failed" becomes "failed", while any other
	 * value such as "ERROR" is reported as failed. A null status throws, and the caller turns that
	 * case into null.
	 */
	private String convertTestCaseStatus(String status) {
		if (status.equalsIgnoreCase(TestCaseStatus.failed.toString())
				|| status.equalsIgnoreCase(TestCaseStatus.passed.toString())) {
			return status.toLowerCase();
		}
		return TestCaseStatus.failed.toString();
	}

	protected void deleteTestSession(String testSessionId)
			throws IOException, URISyntaxException, GeneralSecurityException, APIException, ResourceException {
		this.connector.sendDelete(testSessionId);
	}

	/**
	 * Returns an empty list when "data" or "excludedTests" is missing. Entries without a
	 * "testName" are skipped, and an entry that is not a JSON object throws ClassCastException.
	 */
	protected List<String> getTestExclude(String testSessionId)
			throws IOException, URISyntaxException, GeneralSecurityException, APIException, ResourceException {
		JSONObject response = this.connector.getExcludeTest(testSessionId);
		System.out.println("getExcludeTest response: " + response.toString());
		JSONObject data = (JSONObject) response.get("data");
		if (data == null) {
			System.out.println("getExcludeTest data is null");
			return new ArrayList<>();
		}

		JSONArray excludedTests = (JSONArray) data.get("excludedTests");
		if (excludedTests == null) {
			System.out.println("getExcludeTest excludedTests is null");
			return new ArrayList<>();
		}

		List<String> result = new ArrayList<>();
		for (Object obj : excludedTests) {
			JSONObject testObj = (JSONObject) obj;
			String testName = (String) testObj.get("testName");
			if (testName != null) {
				result.add(testName);
			}
		}
		return result;
	}

	protected void sendTestEvent(String testSessionId, List<Map<String, Object>> data)
			throws IOException, URISyntaxException, GeneralSecurityException, APIException, ResourceException {
		this.connector.sendTestEvent(testSessionId, data);
	}

	private List<Map<String, Object>> getTestCaseSkip()
			throws ResourceException, IOException, URISyntaxException, GeneralSecurityException, APIException {
		return excludeTestCasesList.stream().map(this::convertTestCaseSkipToSealights).collect(Collectors.toList());
	}

	private Map<String, Object> convertTestCaseSkipToSealights(String testCaseName) {
		Map<String, Object> resultMap = new HashMap<>();
		resultMap.put(TEST_CASE_NAME, testCaseName);
		resultMap.put(TEST_CASE_START_TIME, getTime());
		resultMap.put(TEST_CASE_END_TIME, getTime());
		resultMap.put(TEST_CASE_STATUS, TestCaseStatus.skipped.toString());
		return resultMap;
	}

	private Long getTime() {
		return System.currentTimeMillis();
	}

	/**
	 * With source id "S1" and execution id "E7" the key is "S1 - E7"; with a blank source id it is
	 * just "E7".
	 */
	private String getTestSuiteIdAndEventIdFromEventObject(ExecutionEvent eventObject) {
		String testSuiteId = eventObject.getExecutionContext().getSourceId();
		String eventId = eventObject.getExecutionContext().getId();
		if (StringUtils.isBlank(testSuiteId)) {
			return eventId;
		}
		return testSuiteId + " - " + eventId;
	}
}
