/*
 * Runs the plug-ins in one process. main sets the current project and the running mode, registers
 * the plug-ins' preference pages, event listeners and query types, and activates two plug-ins. It
 * then runs a suite, runs a collection or opens a window, and deactivates those plug-ins last.
 * Suites and cases are plain files under the project folder. Running a suite builds a report and a
 * TestSuiteExecutionContext and posts started and finished events around its cases on the shared
 * EVENTS listener. A collection runs its suites in order and posts its own events around them.
 */
package com.belsatro.example;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

import com.belsatro.platform.api.controller.ExecutionController;
import com.belsatro.platform.api.controller.ReportController;
import com.belsatro.platform.api.event.EventListener;
import com.belsatro.platform.api.event.ExecutionEvent;
import com.belsatro.platform.api.execution.TestCaseExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteCollectionExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteExecutionContext;
import com.belsatro.platform.api.extension.DynamicQueryingTestSuiteDescription;
import com.belsatro.platform.api.extension.EventListenerInitializer;
import com.belsatro.platform.api.extension.PluginActivationListener;
import com.belsatro.platform.api.extension.PluginPreferencePage;
import com.belsatro.platform.api.extension.ToolItemDescription;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.model.ReportEntity;
import com.belsatro.platform.api.model.TestCaseEntity;
import com.belsatro.platform.api.model.TestSuiteEntity;
import com.belsatro.platform.api.report.TestCaseRecord;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.platform.api.ui.DialogActionService;
import com.belsatro.plugin.databuilder.DataBuilderPluginPreferencePage;
import com.belsatro.plugin.dynamic_execution.DynamicExecutionPluginActivationListener;
import com.belsatro.plugin.projectupload.ProjectUploadPluginPreferencePage;
import com.belsatro.plugin.projectupload.ProjectUploadToolItemDescription;
import com.belsatro.plugin.redmine.RedmineEventListenerInitializer;
import com.belsatro.plugin.redmine.RedminePluginPreferencePage;
import com.belsatro.plugin.sealights.SealightsContains;
import com.belsatro.plugin.sealights.SealightsDynamicTestSuites;
import com.belsatro.plugin.sealights.SealightsEventListenerInitializer;
import com.belsatro.plugin.sealights.SealightsPluginActivationListener;
import com.belsatro.plugin.sealights.SealightsPluginPreferencePage;

/**
 * Plays the host: sets the plug-ins going as the host does. Usage:
 * Host <project folder> [-testSuitePath=<suite id> | -testSuiteCollectionPath=<collection id>] [host options]
 * With a suite or a collection it runs it as the runtime engine; otherwise it opens the IDE's
 * window, with the plug-ins' tool items and their preference pages.
 */
public class Host {
	private static final ApplicationManager HOST = ApplicationManager.getInstance();
	private static final EventListener EVENTS = new EventListener();
	/**
	 * This is filled in main before any suite runs, and runSuite looks a query type up here.
	 */
	private static final Map<String, DynamicQueryingTestSuiteDescription> QUERIES = new HashMap<>();
	/**
	 * Set once in main; runSuite, lines and openWindow resolve paths or names against it.
	 */
	private static ProjectEntity project;

	public static void main(String[] args) throws Exception {
		ApplicationManager.setCommandLineArgs(args);
		// args[0] must name the project folder; the options are searched among all the arguments.
		project = new ProjectEntity(new File(args[0]));
		HOST.getProjectManager().setCurrentProject(project);
		String suite = option(args, "-testSuitePath=");
		String collection = option(args, "-testSuiteCollectionPath=");
		// The mode is "IDE" only when neither run option is given, and "KRE" otherwise.
		HOST.getControllerManager().getController(ExecutionController.class)
				.setRunningMode(suite == null && collection == null ? "IDE" : "KRE");

		DialogActionService dialogs = HOST.getUIServiceManager().getService(DialogActionService.class);
		for (PluginPreferencePage page : List.of(new SealightsPluginPreferencePage(), new DataBuilderPluginPreferencePage(),
				new ProjectUploadPluginPreferencePage(), new RedminePluginPreferencePage())) {
			dialogs.addPreferencePage(page);
		}
		for (EventListenerInitializer initializer : List.of(new SealightsEventListenerInitializer(),
				new RedmineEventListenerInitializer())) {
			// Listeners are registered before any run, so every started and finished event reaches
			// both plug-ins' listeners.
			initializer.registerListener(EVENTS);
		}
		DynamicQueryingTestSuiteDescription sealightsQuery = new SealightsDynamicTestSuites();
		// The query is keyed by the type it reports, the same word that a suite file names after
		// "query:".
		QUERIES.put(sealightsQuery.getQueryingType(), sealightsQuery);
		Map<String, PluginActivationListener> activations = Map.of(SealightsContains.PLUGIN_ID,
				new SealightsPluginActivationListener(), "com.belsatro.plugin.dynamic_execution",
				new DynamicExecutionPluginActivationListener());
		// Each plug-in is handed a supplier of its own id. Deactivation at the end mirrors this
		// once the run ends or the window closes.
		activations.forEach((id, activation) -> activation.afterActivation(() -> id));

		// A suite option wins when both options are given.
		if (suite != null) {
			runSuite(suite);
		} else if (collection != null) {
			runCollection(collection);
		} else {
			openWindow(List.of(new ProjectUploadToolItemDescription()), dialogs);
		}
		activations.forEach((id, activation) -> activation.beforeDeactivation(() -> id));
	}

	/**
	 * Returns the value after the first argument that starts with prefix; for example,
	 * "-testSuitePath=Test Suites/Smoke" gives "Test Suites/Smoke". It returns null when no
	 * argument matches.
	 */
	private static String option(String[] args, String prefix) {
		for (String arg : args) {
			if (arg.startsWith(prefix)) {
				return arg.substring(prefix.length());
			}
		}
		return null;
	}

	/** A collection's file, <id>.tsc, names a suite id per line. */
	private static void runCollection(String collectionId) throws Exception {
		// The list is passed empty into the context and filled as suites finish. The finished
		// event's context therefore holds every suite, while at the started event the list is
		// still empty.
		List<TestSuiteExecutionContext> suites = new ArrayList<>();
		TestSuiteCollectionExecutionContext context = new TestSuiteCollectionExecutionContext(
				runId(collectionId), collectionId, suites);
		EVENTS.post(EventListener.TEST_SUITE_COLLECTION_STARTED, new ExecutionEvent(context));
		for (String suiteId : lines(collectionId + ".tsc")) {
			// Each suite posts its own started and finished events before the next one begins.
			suites.add(runSuite(suiteId));
		}
		EVENTS.post(EventListener.TEST_SUITE_COLLECTION_FINISHED, new ExecutionEvent(context));
	}

	/**
	 * A suite's file, <id>.ts, names a test case id per line, or holds the line "query: <type>"
	 * for a dynamic suite whose cases that type's query picks. A case's outcome is the status
	 * (PASSED by default) in its file <id>.tc; the files beside it with the same name and another
	 * extension, such as screenshots and videos, go into the report.
	 */
	private static TestSuiteExecutionContext runSuite(String suiteId) throws Exception {
		List<String> testCaseIds = lines(suiteId + ".ts");
		// A dynamic suite. An unknown type has no entry in QUERIES, so get returns null and the
		// run stops with an exception.
		if (!testCaseIds.isEmpty() && testCaseIds.get(0).startsWith("query:")) {
			String type = testCaseIds.get(0).substring("query:".length()).trim();
			testCaseIds = QUERIES.get(type).query(project, new TestSuiteEntity(suiteId), "").stream()
					.map(TestCaseEntity::getId).toList();
		}
		// "Test Suites/Smoke" gives "Smoke-" plus the current milliseconds, which serves as both
		// report id and run id.
		String runId = runId(suiteId);
		ReportController reports = HOST.getControllerManager().getController(ReportController.class);
		ReportEntity report = reports.createReport(project, runId);
		List<TestCaseExecutionContext> testCases = new ArrayList<>();
		// testCases is filled in the loop below, so the finished event's context lists every case.
		TestSuiteExecutionContext context = new TestSuiteExecutionContext(runId, suiteId, runId, testCases);
		EVENTS.post(EventListener.TEST_SUITE_STARTED, new ExecutionEvent(context));
		for (String testCaseId : testCaseIds) {
			long startTime = System.currentTimeMillis();
			// A case id resolves to <project>/<id>.tc; a missing file throws and ends the run.
			File testCase = new File(project.getFolderLocation(), testCaseId + ".tc");
			Properties outcome = new Properties();
			try (Reader reader = new FileReader(testCase)) {
				outcome.load(reader);
			}
			// An empty file, or one without a status line, counts as PASSED.
			String status = outcome.getProperty("status", "PASSED");
			List<String> attachments = new ArrayList<>();
			String name = testCase.getName().replaceAll("\\.tc$", "");
			// For Login.tc this picks Login.png and Login.mp4 but not Login.tc itself; listFiles
			// gives no fixed order.
			for (File file : testCase.getParentFile().listFiles((folder, fileName) -> fileName.startsWith(name + ".")
					&& !fileName.equals(testCase.getName()))) {
				// The copy's name is the case id with slashes turned into underscores, plus the
				// file's extension. For example, "Test Cases/Login" with Login.png gives "Test
				// Cases_Login.png", so cases that share a base name in different folders do not
				// collide in the report folder.
				String attachment = testCaseId.replace('/', '_') + file.getName().substring(name.length());
				Files.copy(file.toPath(), new File(report.getFolderLocation(), attachment).toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				attachments.add(attachment);
			}
			// The start and end times bracket only the reading and copying done here.
			testCases.add(new TestCaseExecutionContext(testCaseId, startTime, System.currentTimeMillis(), status));
			reports.addTestCaseRecord(report, new TestCaseRecord(testCaseId, status, attachments));
			System.out.println(testCaseId + ": " + status);
		}
		EVENTS.post(EventListener.TEST_SUITE_FINISHED, new ExecutionEvent(context));
		return context;
	}

	private static String runId(String sourceId) {
		return sourceId.substring(sourceId.lastIndexOf('/') + 1) + "-" + System.currentTimeMillis();
	}

	private static List<String> lines(String path) throws IOException {
		// Paths are relative to the project folder. Lines are trimmed, and blank lines and lines
		// starting with # are skipped.
		return Files.readAllLines(new File(project.getFolderLocation(), path).toPath()).stream()
				.map(String::trim).filter(line -> !line.isEmpty() && !line.startsWith("#")).toList();
	}

	/** The IDE's window: a tool bar with each tool item and a Preferences item. */
	private static void openWindow(List<ToolItemDescription> toolItems, DialogActionService dialogs) throws IOException {
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText(project.getName());
		shell.setLayout(new FillLayout());
		ToolBar toolBar = new ToolBar(shell, SWT.FLAT | SWT.RIGHT);
		for (ToolItemDescription description : toolItems) {
			ToolItem item = new ToolItem(toolBar, SWT.PUSH);
			item.setText(description.name());
			// platform:/plugin/<plug-in id>/<path> names a resource of the plug-in.
			String path = description.iconUrl().replaceFirst("^platform:/plugin/[^/]+", "");
			// "platform:/plugin/x/icons/upload.png" becomes "/icons/upload.png". Because it starts
			// with a slash, getResourceAsStream reads it from the root of the description class's
			// resources.
			try (InputStream icon = description.getClass().getResourceAsStream(path)) {
				item.setImage(new Image(display, icon));
			}
			item.setEnabled(description.isItemEnabled());
			item.addListener(SWT.Selection, event -> description.handleEvent());
		}
		ToolItem preferences = new ToolItem(toolBar, SWT.PUSH);
		preferences.setText("Preferences");
		preferences.addListener(SWT.Selection, event -> dialogs.openPluginPreferencePage(null));
		shell.setSize(480, 80);
		shell.open();
		// The standard SWT loop blocks until the window closes, after which main deactivates the
		// plug-ins.
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
