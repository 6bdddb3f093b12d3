/*
 * Exercises the Sealights plug-in against a SealightsServer stub started once for the class, which
 * accepts one agent token and reports one test case as excluded. Before each test a temporary
 * project with three test-case files becomes current and its store is enabled with the stub's URL
 * and token. Tests cover activation from command-line arguments, the suite event listener, the
 * dynamic test-suite query with reachable and unreachable exclusions, the helper checks and the
 * preference page, reading results back from the stub or the project's settings file.
 */
package com.belsatro.plugin.sealights;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belsatro.platform.api.controller.ExecutionController;
import com.belsatro.platform.api.event.EventListener;
import com.belsatro.platform.api.event.ExecutionEvent;
import com.belsatro.platform.api.execution.TestCaseExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteExecutionContext;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.model.TestCaseEntity;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.plugin.restclient.ValidationException;
import com.belsatro.stubs.PageDriver;
import com.belsatro.stubs.SealightsServer;

class SealightsTest {
	private static final String TOKEN = "agent-token";
	/**
	 * The only case the stub reports as excluded; it appears as skipped in results and is left out
	 * of queries.
	 */
	private static final String EXCLUDED = "Test Cases/Login/Invalid";
	private static SealightsServer server;
	private static String url;

	@TempDir
	Path project;
	private PluginPreference store;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the system pick a free port; start returns the bound port that the URL is
		// built from.
		server = new SealightsServer(0, TOKEN, List.of(EXCLUDED));
		url = "http://127.0.0.1:" + server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@BeforeEach
	void openProject() throws Exception {
		// Writes three case files; their paths under Test Cases, without .tc, are the ids that
		// query returns.
		for (String testCase : List.of("Login/Valid", "Login/Invalid", "Logout")) {
			Path file = project.resolve("Test Cases/" + testCase + ".tc");
			Files.createDirectories(file.getParent());
			Files.writeString(file, "status=PASSED\n");
		}
		// The project must be current first, because getPluginStore looks the store up by the
		// current project's id.
		ApplicationManager.getInstance().getProjectManager().setCurrentProject(new ProjectEntity(project.toFile()));
		store = new SealightsPluginActivationListener().getPluginStore();
		store.setBoolean(SealightsContains.PREF_SEALIGHTS_ENABLED, true);
		store.setString(SealightsContains.PREF_SEALIGHTS_URL, url);
		store.setString(SealightsContains.PREF_SEALIGHTS_AGENT_TOKEN, TOKEN);
	}

	@Test
	void runtimeEngineActivationSavesTheCommandLineSettingsAndKeepsAStoredTimeout() throws Exception {
		// -sealightsEnableListener takes no value; its presence turns the listener setting on.
		activate("-sealightsUrl=" + url, "-sealightsAgentToken=" + TOKEN,
				"-sealightsLabId=lab-1", "-sealightsBSId=bs-1", "-sealightsSessionTimeout=600", "-sealightsEnableListener");
		PluginPreference saved = savedStore();
		assertEquals("lab-1", saved.getString(SealightsContains.PREF_SEALIGHTS_LAB_ID, null));
		assertEquals("bs-1", saved.getString(SealightsContains.PREF_SEALIGHTS_BUILD_SESSION_ID, null));
		assertEquals("600", saved.getString(SealightsContains.PREF_SEALIGHTS_SESSION_TIMEOUT, null));
		// Test stage was not given, yet it is stored as an empty string rather than left unset.
		assertEquals("", saved.getString(SealightsContains.PREF_SEALIGHTS_TEST_STAGE, null));
		assertTrue(saved.getBoolean(SealightsContains.PREF_SEALIGHTS_LISTENER_ENABLED, false));

		// A second activation with only the lab id replaces the lab id but leaves the stored
		// timeout of 600 in place.
		activate("-sealightsLabId=lab-2");
		saved = savedStore();
		assertEquals("lab-2", saved.getString(SealightsContains.PREF_SEALIGHTS_LAB_ID, null));
		assertEquals("600", saved.getString(SealightsContains.PREF_SEALIGHTS_SESSION_TIMEOUT, null));
	}

	/** Activates the plug-in as the runtime engine does, with the given command line. */
	private void activate(String... args) throws Exception {
		ExecutionController executionController = ApplicationManager.getInstance().getControllerManager()
				.getController(ExecutionController.class);
		// The running mode and arguments must be set before afterActivation reads them; finally
		// restores "IDE" and an empty argument list so later tests run as in the IDE.
		executionController.setRunningMode("KRE");
		ApplicationManager.setCommandLineArgs(args);
		try {
			new SealightsPluginActivationListener().afterActivation(() -> SealightsContains.PLUGIN_ID);
		} finally {
			executionController.setRunningMode("IDE");
			ApplicationManager.setCommandLineArgs();
		}
	}

	@Test
	void suiteEventsSendTheResultsWithTheExcludedCaseSkipped() throws Exception {
		// Turned on so the listener also writes the session and exclusion files checked at the
		// end.
		store.setBoolean(SealightsContains.PREF_SEALIGHTS_LISTENER_ENABLED, true);
		EventListener listener = new EventListener();
		new SealightsEventListenerInitializer().registerListener(listener);
		List<TestCaseExecutionContext> testCases = new ArrayList<>();
		// Cases are added only between the started and finished events, so the finished event is
		// the one that reports them.
		TestSuiteExecutionContext suite = new TestSuiteExecutionContext("run-1", "Test Suites/Smoke", "report-1", testCases);

		listener.post(EventListener.TEST_SUITE_STARTED, new ExecutionEvent(suite));
		testCases.add(new TestCaseExecutionContext("Test Cases/Login/Valid", 1000, 2000, "PASSED"));
		testCases.add(new TestCaseExecutionContext(EXCLUDED, 2000, 3000, "PASSED"));
		testCases.add(new TestCaseExecutionContext("Test Cases/Logout", 3000, 4000, "ERROR"));
		listener.post(EventListener.TEST_SUITE_FINISHED, new ExecutionEvent(suite));

		List<String> sessions = server.getTestSessionIds();
		// The last recorded session belongs to this test, since the shared server may hold
		// sessions from other tests.
		String session = sessions.get(sessions.size() - 1);
		assertFalse(server.isOpen(session));
		Map<Object, Object> statuses = server.getResults(session).stream().map(result -> (Map<?, ?>) result)
				.collect(Collectors.toMap(result -> result.get("name"), result -> result.get("status")));
		// ERROR maps to failed, and the excluded case is sent as skipped although it ran as
		// PASSED.
		assertEquals(Map.of("Test Cases/Login/Valid", "passed", EXCLUDED, "skipped", "Test Cases/Logout", "failed"), statuses);
		assertTrue(Files.readString(project.resolve("Sealights/sealights_test_session_id.json")).contains(session));
		// The JSON file escapes each slash, so the path is searched for as Test
		// Cases\/Login\/Invalid.
		assertTrue(Files.readString(project.resolve("Sealights/sealights_excluded_tests.json"))
				.contains(EXCLUDED.replace("/", "\\/")));
	}

	@Test
	void queryLeavesTheExcludedCaseOut() throws Exception {
		List<String> ids = new SealightsDynamicTestSuites()
				.query(new ProjectEntity(project.toFile()), null, "").stream()
				.map(TestCaseEntity::getId).collect(Collectors.toList());

		// Compared without sorting, so this also fixes the order in which query returns the ids.
		assertEquals(List.of("Test Cases/Logout", "Test Cases/Login/Valid"), ids);
	}

	@Test
	void queryRunsEveryCaseWhenTheExclusionsCannotBeRead() throws Exception {
		// Binding and then closing a socket yields a port where nothing listens, so the exclusions
		// request cannot connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			store.setString(SealightsContains.PREF_SEALIGHTS_URL, "http://127.0.0.1:" + closed.getLocalPort());
		}
		List<String> ids = new SealightsDynamicTestSuites()
				.query(new ProjectEntity(project.toFile()), null, "").stream()
				.map(TestCaseEntity::getId).sorted().collect(Collectors.toList());

		// Sorted first because only the set matters here; all three cases are returned, the
		// excluded one included.
		assertEquals(List.of(EXCLUDED, "Test Cases/Login/Valid", "Test Cases/Logout"), ids);
	}

	@Test
	void helperChecksRefuseInvalidSettings() throws Exception {
		SealightsHelper.checkUrlIsValid("https://sealights.example.com");
		assertEquals("URL invalid", assertThrows(ValidationException.class, () -> SealightsHelper.checkUrlIsValid("no url")).getMessage());
		assertEquals("URL invalid", assertThrows(ValidationException.class, () -> SealightsHelper.checkUrlIsValid(null)).getMessage());
		SealightsHelper.checkAgentTokenIsValid(TOKEN);
		assertThrows(ValidationException.class, () -> SealightsHelper.checkAgentTokenIsValid("  "));
		SealightsHelper.checkSessionTimeoutIsValid(" 600 ");
		assertThrows(ValidationException.class, () -> SealightsHelper.checkSessionTimeoutIsValid("ten"));
	}

	@Test
	void pageLoadsSavesAndRefusesAnInvalidUrl() throws Exception {
		// Stored before the page opens, so initializeInput shows it.
		store.setString(SealightsContains.PREF_SEALIGHTS_LAB_ID, "lab-1");
		SealightsPreferencePage page = PageDriver.open(new SealightsPreferencePage());
		try {
			assertTrue(PageDriver.<Button>field(page, "chckEnableIntegration").getSelection());
			assertEquals("lab-1", PageDriver.<Text>field(page, "txtLabId").getText());
			assertEquals("14400", PageDriver.<Text>field(page, "txtSessionTimeout").getText());

			PageDriver.<Text>field(page, "txtTestStage").setText("Regression");
			PageDriver.<Button>field(page, "chckEnableListener").setSelection(true);
			assertTrue(page.performOk());
			PluginPreference saved = savedStore();
			assertEquals("Regression", saved.getString(SealightsContains.PREF_SEALIGHTS_TEST_STAGE, null));
			assertTrue(saved.getBoolean(SealightsContains.PREF_SEALIGHTS_LISTENER_ENABLED, false));

			PageDriver.<Text>field(page, "txtUrl").setText("not a url");
			boolean[] ok = { true };
			// PageDriver.run returns each dialog opened during the action as "title: message".
			List<String> dialogs = PageDriver.run(() -> ok[0] = page.performOk(), () -> true);
			assertFalse(ok[0]);
			assertEquals(List.of("Validation Error: URL invalid"), dialogs);
		} finally {
			PageDriver.close(page);
		}
	}

	/** The store as a restart reads it back from the project's file. */
	private PluginPreference savedStore() throws Exception {
		// A new PluginPreference on the file, not the live store, shows the values reached disk.
		return new PluginPreference(new File(project.toFile(), "settings/" + SealightsContains.PLUGIN_ID + ".properties"));
	}
}
