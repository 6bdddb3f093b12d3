package com.belsatro.plugin.redmine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belsatro.platform.api.controller.ReportController;
import com.belsatro.platform.api.event.EventListener;
import com.belsatro.platform.api.event.ExecutionEvent;
import com.belsatro.platform.api.execution.TestCaseExecutionContext;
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
import com.taskadapter.redmineapi.bean.Project;

/**
 * Runs against the Redmine that redmine-server.sh starts, named by REDMINE_URL and REDMINE_API_KEY.
 */
class RedmineTest {
	private static final String URL = System.getenv("REDMINE_URL");
	private static final String KEY = System.getenv("REDMINE_API_KEY");
	private final RedmineManager redmine = RedmineManagerFactory.createWithApiKey(URL, KEY);

	@TempDir
	Path project;
	private PluginPreference store;
	private final String run = UUID.randomUUID().toString().substring(0, 8);
	private final EventListener listener = new EventListener();

	@BeforeEach
	void openProject() throws Exception {
		ApplicationManager.getInstance().getProjectManager().setCurrentProject(new ProjectEntity(project.toFile()));
		store = new RedmineEventListenerInitializer().getPluginStore();
		store.setBoolean("isRedmineEnabled", true);
		store.setString("redmine.url", URL);
		store.setString("authentication.token", RedmineUtil.encode(KEY));
		Project plugin = redmine.getProjectManager().getProjectByKey("plugin-test");
		store.setString("redmine.project", plugin.getId() + ",plugin-test,Plugin Test");
		store.setString("redmine.assignee", redmine.getProjectManager().getProjectMembers("plugin-test").get(0).getUserId() + ",Test Runner");
		store.setString("redmine.tracker", "1,Bug");
		store.setString("redmine.priority", redmine.getIssueManager().getIssuePriorities().get(1).getId() + ",Normal");
		for (String[] status : new String[][] { { "new", "New" }, { "reopen", "In Progress" }, { "resolved", "Resolved" }, { "closed", "Closed" } }) {
			store.setString("redmine.status." + status[0], statusId(status[1]) + "," + status[1]);
		}
		store.setString("redmine.deadline", "2030/0/31");
		new RedmineEventListenerInitializer().registerListener(listener);
	}

	@Test
	void failingRunFilesTheSuiteIssueWithTheFailedCasesUnderIt() throws Exception {
		store.setBoolean("redmine.submit.test.suite", true);
		store.setBoolean("redmine.auto.submit.issue", true);
		store.setBoolean("redmine.attach.screenshot", true);

		finishSuite(Map.of("Test Cases/" + run + "/Valid", "PASSED", "Test Cases/" + run + "/Invalid", "FAILED"));

		Issue suite = issue("[AUTO TEST]Test Suites/" + run);
		assertEquals("New", suite.getStatusName());
		assertEquals("Bug", suite.getTracker().getName());
		assertEquals("Test Runner", suite.getAssigneeName());
		Issue failed = redmine.getIssueManager().getIssueById(issue("[AUTO TEST]Test Cases/" + run + "/Invalid").getId(), Include.attachments);
		assertEquals(suite.getId(), failed.getParentId());
		assertEquals(List.of("Invalid.png"), failed.getAttachments().stream().map(attachment -> attachment.getFileName()).toList());
		assertEquals(List.of(), issues("[AUTO TEST]Test Cases/" + run + "/Valid"));
	}

	@Test
	void passingRerunClosesTheIssueAndAFailingOneReopensIt() throws Exception {
		store.setBoolean("redmine.submit.test.suite", true);
		String testCase = "Test Cases/" + run + "/Flaky";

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
	void pageTestsTheConnectionSavesAndReloads() throws Exception {
		RedminePreferencePage page = PageDriver.open(new RedminePreferencePage());
		try {
			PageDriver.<Button>field(page, "checkUsingRedmine").setSelection(true);
			PageDriver.click(PageDriver.<Button>field(page, "checkUsingRedmine"));
			PageDriver.<Text>field(page, "textRedmineUrl").setText(URL);
			PageDriver.<Text>field(page, "textAccessKey").setText("wrong-key");
			assertTrue(testConnection(page).startsWith("Connection failed. Reason: "));

			PageDriver.<Text>field(page, "textAccessKey").setText(KEY);
			assertEquals("Connection success", testConnection(page));
			assertEquals("Plugin Test", selected(page, "comboViewerProject"));
			assertEquals("Test Runner", selected(page, "comboViewerAssignee"));
			assertEquals("Bug", selected(page, "comboViewerTracker"));
			assertTrue(Arrays.asList(combo(page, "comboViewerCLOSED").getItems()).contains("Closed"));
			combo(page, "comboViewerCLOSED").select(Arrays.asList(combo(page, "comboViewerCLOSED").getItems()).indexOf("Closed"));
			assertTrue(page.performOk());
		} finally {
			PageDriver.close(page);
		}
		RedminePreferencePage reopened = PageDriver.open(new RedminePreferencePage());
		try {
			assertEquals(KEY, PageDriver.<Text>field(reopened, "textAccessKey").getText());
			assertEquals("Plugin Test", selected(reopened, "comboViewerProject"));
			assertEquals("Closed", selected(reopened, "comboViewerCLOSED"));
		} finally {
			PageDriver.close(reopened);
		}
	}

	private String testConnection(RedminePreferencePage page) throws Exception {
		Button button = PageDriver.field(page, "btnTestConnection");
		Label status = PageDriver.field(page, "lblConnectionStatus");
		assertEquals(List.of(), PageDriver.run(() -> PageDriver.click(button), () -> button.getEnabled()));
		return status.getText();
	}

	private static Combo combo(RedminePreferencePage page, String viewer) throws Exception {
		return PageDriver.<RedmineEntityComboViewer>field(page, viewer).getCombo();
	}

	private static String selected(RedminePreferencePage page, String viewer) throws Exception {
		Combo combo = combo(page, viewer);
		return combo.getItem(combo.getSelectionIndex());
	}

	private void finishSuite(Map<String, String> statuses) throws Exception {
		ReportController reports = ApplicationManager.getInstance().getControllerManager().getController(ReportController.class);
		String reportId = UUID.randomUUID().toString();
		ReportEntity report = reports.createReport(new ProjectEntity(project.toFile()), reportId);
		List<TestCaseExecutionContext> testCases = new ArrayList<>();
		for (Map.Entry<String, String> testCase : statuses.entrySet()) {
			String name = testCase.getKey().substring(testCase.getKey().lastIndexOf('/') + 1);
			Files.write(Path.of(report.getFolderLocation(), name + ".png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
			reports.addTestCaseRecord(report, new TestCaseRecord(testCase.getKey(), testCase.getValue(), List.of(name + ".png")));
			testCases.add(new TestCaseExecutionContext(testCase.getKey(), 0, 1, testCase.getValue()));
		}
		TestSuiteExecutionContext suite = new TestSuiteExecutionContext(reportId, "Test Suites/" + run, reportId, testCases);
		listener.post(EventListener.TEST_SUITE_FINISHED, new ExecutionEvent(suite));
	}

	private List<Issue> issues(String subject) throws Exception {
		return redmine.getIssueManager().getIssues(Map.of("project_id", "plugin-test", "subject", subject, "status_id", "*")).getResults();
	}

	private Issue issue(String subject) throws Exception {
		List<Issue> issues = issues(subject);
		assertEquals(1, issues.size(), subject);
		return issues.get(0);
	}

	private int statusId(String name) throws Exception {
		return redmine.getIssueManager().getStatuses().stream().filter(status -> status.getName().equals(name))
				.map(IssueStatus::getId).findFirst().orElseThrow();
	}
}
