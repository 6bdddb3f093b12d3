/*
 * Drives the plug-in end to end against a live Redmine. Each test points the platform at a fresh
 * temporary project, fills its Redmine store with ids read from the server, and registers the
 * listener on a private EventListener. It then posts finish events or drives the preference page,
 * and checks the filed issues or the saved settings file. Subjects carry a random run prefix, so
 * tests that share one server find only their own issues. The helpers at the end build reports and
 * contexts the way the host does and search issues by subject.
 */
package com.belsatro.plugin.redmine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belsatro.platform.api.controller.ReportController;
import com.belsatro.platform.api.event.EventListener;
import com.belsatro.platform.api.event.ExecutionEvent;
import com.belsatro.platform.api.execution.TestCaseExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteCollectionExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteExecutionContext;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.model.ReportEntity;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.report.TestCaseRecord;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.plugin.redmine.util.RedmineUtil;
import com.belsatro.stubs.PageDriver;
import com.taskadapter.redmineapi.Include;
import com.taskadapter.redmineapi.RedmineManager;
import com.taskadapter.redmineapi.RedmineManagerFactory;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.IssueStatus;
import com.taskadapter.redmineapi.bean.Journal;
import com.taskadapter.redmineapi.bean.Project;

/**
 * Runs against the Redmine that redmine-server.sh starts, named by REDMINE_URL and REDMINE_API_KEY.
 */
class RedmineTest {
	private static final String URL = System.getenv("REDMINE_URL");
	private static final String KEY = System.getenv("REDMINE_API_KEY");
	/**
	 * Checks the server's side directly, with the same URL and key that the store holds.
	 */
	private final RedmineManager redmine = RedmineManagerFactory.createWithApiKey(URL, KEY);

	@TempDir
	Path project;
	private PluginPreference store;
	/**
	 * The first eight hex characters of a random UUID, for example "3f9a1c0e", prefix every
	 * subject so that issue() sees exactly one match per test.
	 */
	private final String run = UUID.randomUUID().toString().substring(0, 8);
	private final EventListener listener = new EventListener();

	@BeforeEach
	void openProject() throws Exception {
		// This must come before getPluginStore, because the store is looked up by the current
		// project; that gives each test its own temporary settings.
		ApplicationManager.getInstance().getProjectManager().setCurrentProject(new ProjectEntity(project.toFile()));
		store = new RedmineEventListenerInitializer().getPluginStore();
		store.setBoolean("isRedmineEnabled", true);
		store.setString("redmine.url", URL);
		// The token is stored encoded because the listener decodes it before use.
		store.setString("authentication.token", RedmineUtil.encode(KEY));
		Project plugin = redmine.getProjectManager().getProjectByKey("plugin-test");
		// This is the same three-field form that RedmineProject reads back: id, identifier, name.
		store.setString("redmine.project", plugin.getId() + ",plugin-test,Plugin Test");
		store.setString("redmine.assignee", redmine.getProjectManager().getProjectMembers("plugin-test").get(0).getUserId() + ",Test Runner");
		store.setString("redmine.tracker", "1,Bug");
		store.setString("redmine.priority", redmine.getIssueManager().getIssuePriorities().get(1).getId() + ",Normal");
		// Each status key gets the server's id for that name, so the listener's re-open slot means
		// "In Progress".
		for (String[] status : new String[][] { { "new", "New" }, { "reopen", "In Progress" }, { "resolved", "Resolved" }, { "closed", "Closed" } }) {
			store.setString("redmine.status." + status[0], statusId(status[1]) + "," + status[1]);
		}
		// The month is zero-based, so this is January 31, 2030, the due date that the collection
		// test expects.
		store.setString("redmine.deadline", "2030/0/31");
		// A fresh initializer is registered on this test's own listener, so only this test's posts
		// reach it.
		new RedmineEventListenerInitializer().registerListener(listener);
	}

	@Test
	void failingRunFilesTheSuiteIssueWithTheFailedCasesUnderIt() throws Exception {
		store.setBoolean("redmine.submit.test.suite", true);
		store.setBoolean("redmine.auto.submit.issue", true);
		store.setBoolean("redmine.attach.screenshot", true);

		// Invalid fails and Valid passes. finishSuite gives each case a <name>.png in the report,
		// so only the failed case's screenshot is uploaded.
		finishSuite(Map.of("Test Cases/" + run + "/Valid", "PASSED", "Test Cases/" + run + "/Invalid", "FAILED"));

		Issue suite = issue("[AUTO TEST]Test Suites/" + run);
		assertEquals("New", suite.getStatusName());
		assertEquals("Bug", suite.getTracker().getName());
		assertEquals("Test Runner", suite.getAssigneeName());
		// The issue is fetched again by id with Include.attachments so that its attachments are
		// loaded.
		Issue failed = redmine.getIssueManager().getIssueById(issue("[AUTO TEST]Test Cases/" + run + "/Invalid").getId(), Include.attachments);
		// The suite issue's id was passed as the parent of the test cases' issues.
		assertEquals(suite.getId(), failed.getParentId());
		assertEquals(List.of("Invalid.png"), failed.getAttachments().stream().map(attachment -> attachment.getFileName()).toList());
		// A passing case files no issue.
		assertEquals(List.of(), issues("[AUTO TEST]Test Cases/" + run + "/Valid"));
	}

	@Test
	void passingRerunClosesTheIssueAndAFailingOneReopensIt() throws Exception {
		store.setBoolean("redmine.submit.test.suite", true);
		String testCase = "Test Cases/" + run + "/Flaky";

		// A first pass files nothing, and the first failure files the issue as New. A later pass
		// moves it to Closed, and a failure after that, here ERROR, moves it to the re-open
		// status, In Progress.
		finishSuite(Map.of(testCase, "PASSED"));
		assertEquals(List.of(), issues("[AUTO TEST]Test Suites/" + run));
		finishSuite(Map.of(testCase, "FAILED"));
		assertEquals("New", issue("[AUTO TEST]Test Suites/" + run).getStatusName());
		finishSuite(Map.of(testCase, "PASSED"));
		assertEquals("Closed", issue("[AUTO TEST]Test Suites/" + run).getStatusName());
		finishSuite(Map.of(testCase, "ERROR"));
		assertEquals("In Progress", issue("[AUTO TEST]Test Suites/" + run).getStatusName());
	}

	@Test
	void collectionWithAFailingSuiteFilesItsSummaryDueOnTheStoredDeadline() throws Exception {
		store.setBoolean("redmine.submit.test.suite.collection", true);
		String collection = "Test Suites/" + run + "/Nightly";

		// Smoke passes 1 of 1 and Login 0 of 1, so the note reads "Passed 1 of 2".
		listener.post(EventListener.TEST_SUITE_COLLECTION_FINISHED, new ExecutionEvent(new TestSuiteCollectionExecutionContext(
				run, collection, List.of(suite("Smoke", "PASSED"), suite("Login", "FAILED")))));

		// The issue is loaded with journals so its note can be compared with the text of
		// TestSuiteCollectionStatusSummary.
		Issue filed = redmine.getIssueManager().getIssueById(issue("[AUTO TEST]" + collection).getId(), Include.journals);
		assertEquals(List.of("Test suite collection: " + collection + "\nPassed 1 of 2 test suites\n- Test Suites/" + run
				+ "/Smoke: passed 1 of 1\n- Test Suites/" + run + "/Login: passed 0 of 1"),
				filed.getJournals().stream().map(Journal::getNotes).toList());
		// This comes from the stored "2030/0/31".
		assertEquals("2030-01-31", new SimpleDateFormat("yyyy-MM-dd").format(filed.getDueDate()));
	}

	@Test
	void pageLoadsTestsTheConnectionAndSaves() throws Exception {
		RedminePreferencePage page = PageDriver.open(new RedminePreferencePage());
		try {
			DateTime deadline = PageDriver.field(page, "calDeadline");
			// SWT's DateTime month is also zero-based, so the stored value shows unchanged.
			assertEquals(List.of(2030, 0, 31), List.of(deadline.getYear(), deadline.getMonth(), deadline.getDay()));
			PageDriver.<Button>field(page, "checkUsingRedmine").setSelection(true);
			// setSelection fires no selection event in SWT, so the click is what makes the page
			// react to the change.
			PageDriver.click(PageDriver.<Button>field(page, "checkUsingRedmine"));
			PageDriver.<Text>field(page, "textRedmineUrl").setText(URL);
			PageDriver.<Text>field(page, "textAccessKey").setText("wrong-key");
			// A wrong key must fail the test and show the reason in the status label.
			assertTrue(testConnection(page).startsWith("Connection failed. Reason: "));

			PageDriver.<Text>field(page, "textAccessKey").setText(KEY);
			assertEquals("Connection success", testConnection(page));
			// After a successful test, the combos show the entries that match the stored settings.
			assertEquals("Plugin Test", selected(page, "comboViewerProject"));
			assertEquals("Test Runner", selected(page, "comboViewerAssignee"));
			assertEquals("Bug", selected(page, "comboViewerTracker"));
			// Rejected is picked by its index in the combo's items, so the closed slot should save
			// that status's server id.
			combo(page, "comboViewerCLOSED").select(Arrays.asList(combo(page, "comboViewerCLOSED").getItems()).indexOf("Rejected"));
			// This is June 15, 2031 with zero-based months, saved as "2031/5/15".
			deadline.setDate(2031, 5, 15);
			assertTrue(page.performOk());
		} finally {
			PageDriver.close(page);
		}
		// The settings are read back from the file on disk, so the check covers what performOk
		// persisted.
		PluginPreference saved = new PluginPreference(new File(project.toFile(), "settings/" + RedmineComponent.PLUGIN_ID + ".properties"));
		assertEquals(KEY, RedmineUtil.decode(saved.getString("authentication.token", "")));
		assertTrue(saved.getString("redmine.project", "").endsWith(",plugin-test,Plugin Test"));
		assertEquals(statusId("Rejected") + ",Rejected", saved.getString("redmine.status.closed", null));
		assertEquals("2031/5/15", saved.getString("redmine.deadline", null));
	}

	@Test
	void pageSavesBeforeAConnectionTestAndRestoresADeadlineInAShorterMonth() throws Exception {
		// Captured before the page opens, to check that the value survives a save made without any
		// connection test.
		String project = store.getString("redmine.project", null);
		RedminePreferencePage page = PageDriver.open(new RedminePreferencePage());
		try {
			// The page shows the stored 2030-01-31, as it shows today on a 31st; April has no 31st.
			store.setString("redmine.deadline", "2031/3/15");
			// The method is reached reflectively, with setAccessible, to reload the page's fields
			// from the store that was just changed.
			Method initializeInput = RedminePreferencePage.class.getDeclaredMethod("initializeInput");
			initializeInput.setAccessible(true);
			initializeInput.invoke(page);
			DateTime deadline = PageDriver.field(page, "calDeadline");
			assertEquals(List.of(2031, 3, 15), List.of(deadline.getYear(), deadline.getMonth(), deadline.getDay()));
			assertTrue(page.performOk());
		} finally {
			PageDriver.close(page);
		}
		// this.project is the temporary folder; the local project holds the stored project string.
		PluginPreference saved = new PluginPreference(new File(this.project.toFile(), "settings/" + RedmineComponent.PLUGIN_ID + ".properties"));
		assertEquals(project, saved.getString("redmine.project", null));
		assertEquals("2031/3/15", saved.getString("redmine.deadline", null));
	}

	private String testConnection(RedminePreferencePage page) throws Exception {
		Button button = PageDriver.field(page, "btnTestConnection");
		Label status = PageDriver.field(page, "lblConnectionStatus");
		// The label is read only after PageDriver.run, given the click and the button's enabled
		// state, returns an empty list.
		assertEquals(List.of(), PageDriver.run(() -> PageDriver.click(button), () -> button.getEnabled()));
		return status.getText();
	}

	private static Combo combo(RedminePreferencePage page, String viewer) throws Exception {
		return PageDriver.<RedmineEntityComboViewer>field(page, viewer).getCombo();
	}

	private static String selected(RedminePreferencePage page, String viewer) throws Exception {
		Combo combo = combo(page, viewer);
		// With nothing selected, the index is -1 and getItem throws, which fails the test.
		return combo.getItem(combo.getSelectionIndex());
	}

	/**
	 * Files a report the way the host does: one record per case, each with a <last segment>.png
	 * beside it, and then posts the suite's finish. Map.of has no fixed order, so the case order
	 * varies between runs.
	 */
	private void finishSuite(Map<String, String> statuses) throws Exception {
		ReportController reports = ApplicationManager.getInstance().getControllerManager().getController(ReportController.class);
		String reportId = UUID.randomUUID().toString();
		ReportEntity report = reports.createReport(new ProjectEntity(project.toFile()), reportId);
		List<TestCaseExecutionContext> testCases = new ArrayList<>();
		for (Map.Entry<String, String> testCase : statuses.entrySet()) {
			// "Test Cases/3f9a1c0e/Invalid" gives "Invalid".
			String name = testCase.getKey().substring(testCase.getKey().lastIndexOf('/') + 1);
			Files.write(Path.of(report.getFolderLocation(), name + ".png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			reports.addTestCaseRecord(report, new TestCaseRecord(testCase.getKey(), testCase.getValue(), List.of(name + ".png")));
			testCases.add(new TestCaseExecutionContext(testCase.getKey(), 0, 1, testCase.getValue()));
		}
		// The report id serves as both ids, as Host does with its run id.
		TestSuiteExecutionContext suite = new TestSuiteExecutionContext(reportId, "Test Suites/" + run, reportId, testCases);
		listener.post(EventListener.TEST_SUITE_FINISHED, new ExecutionEvent(suite));
	}

	private TestSuiteExecutionContext suite(String name, String status) {
		String id = UUID.randomUUID().toString();
		// Builds a one-case suite whose case shares the suite's last name segment and takes the
		// given status.
		return new TestSuiteExecutionContext(id, "Test Suites/" + run + "/" + name, id,
				List.of(new TestCaseExecutionContext("Test Cases/" + run + "/" + name, 0, 1, status)));
	}

	private List<Issue> issues(String subject) throws Exception {
		// A "status_id" of "*" includes closed issues, which the rerun test needs in order to find
		// the Closed one.
		return redmine.getIssueManager().getIssues(Map.of("project_id", "plugin-test", "subject", subject, "status_id", "*")).getResults();
	}

	private Issue issue(String subject) throws Exception {
		List<Issue> issues = issues(subject);
		// The subject is the failure message, so a missing or duplicated issue names itself.
		assertEquals(1, issues.size(), subject);
		return issues.get(0);
	}

	private int statusId(String name) throws Exception {
		// The test fails when the server has no status of that name.
		return redmine.getIssueManager().getStatuses().stream().filter(status -> status.getName().equals(name))
				.map(IssueStatus::getId).findFirst().orElseThrow();
	}
}
