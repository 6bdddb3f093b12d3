/*
 * Turns the platform's finish events into Redmine issues. handleEvent ignores every topic except
 * the two finish topics and stops unless the stored enabled flag is set. It then reads every
 * setting afresh from the current project's store and rebuilds the model objects from their
 * comma-joined fields. A collection event files at most one issue and returns. A suite event may
 * file the suite's issue first, and its returned id becomes the parent of the test cases' issues;
 * nothing is kept between events.
 */
package com.belsatro.plugin.redmine;

import com.belsatro.platform.api.event.EventListener;
import com.belsatro.platform.api.event.ExecutionEvent;
import com.belsatro.platform.api.execution.TestSuiteCollectionExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteExecutionContext;
import com.belsatro.platform.api.extension.EventListenerInitializer;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.plugin.redmine.model.RedmineIssuePriority;
import com.belsatro.plugin.redmine.model.RedmineIssueStatus;
import com.belsatro.plugin.redmine.model.RedmineMembership;
import com.belsatro.plugin.redmine.model.RedmineProject;
import com.belsatro.plugin.redmine.model.RedmineTracker;
import com.belsatro.plugin.redmine.util.RedmineUtil;

import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.osgi.service.event.Event;

/**
 * Files Redmine issues when a test suite or a collection finishes, as the preference page's report
 * settings ask: the suite's summary, the test cases' issues under it, and the collection's summary.
 */
public class RedmineEventListenerInitializer implements EventListenerInitializer, RedmineComponent {

	@Override
	public void registerListener(EventListener listener) {
		// Every exception is caught and printed, so a Redmine failure never stops the test run.
		listener.on(Event.class, event -> {
			try {
				handleEvent(event);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
	}

	private void handleEvent(Event event) throws Exception {
		boolean suiteFinished = "KATALON_EXECUTION/TEST_SUITE_FINISHED".equals(event.getTopic());
		boolean collectionFinished = "KATALON_EXECUTION/TEST_SUITE_COLLECTION_FINISHED".equals(event.getTopic());
		if (!suiteFinished && !collectionFinished) {
			return;
		}
		// The store is read on each event, so a settings change or a project switch takes effect
		// at the next finish.
		PluginPreference pluginStore = getPluginStore();
		if (!pluginStore.getBoolean("isRedmineEnabled", false)) {
			return;
		}
		String url = pluginStore.getString("redmine.url", "");
		// The token is kept encoded in the store and is decoded here, just before use.
		String accessKey = RedmineUtil.decode(pluginStore.getString("authentication.token", ""));
		String version = pluginStore.getString("redmine.version", "");
		// Only the project's id is passed on. A key that was never stored gives no digits to
		// parse, so the constructor throws; the listener prints the error and files nothing.
		int projectId = new RedmineProject(getFields(pluginStore, "redmine.project")).getId();
		RedmineMembership member = new RedmineMembership(getFields(pluginStore, "redmine.assignee"));
		RedmineTracker tracker = new RedmineTracker(getFields(pluginStore, "redmine.tracker"));
		RedmineIssuePriority priority = new RedmineIssuePriority(getFields(pluginStore, "redmine.priority"));
		// The order that RedmineUtil.createIssue reads: new, re-open, resolved, closed.
		int[] statusIds = { getStatusId(pluginStore, "redmine.status.new"), getStatusId(pluginStore, "redmine.status.reopen"),
				getStatusId(pluginStore, "redmine.status.resolved"), getStatusId(pluginStore, "redmine.status.closed") };
		Date dueDate = getDeadline(pluginStore.getString("redmine.deadline", ""));
		// This is called once per event, with the same url, key and version that each create call
		// below also receives.
		RedmineUtil.createRedmineManager(url, accessKey, version);

		// The payload sits under the e4 data property, and its execution context is cast to the
		// type that matches the topic. Collection issues get 0 as parent.
		ExecutionEvent eventObject = (ExecutionEvent) event.getProperty("org.eclipse.e4.data");
		if (collectionFinished) {
			if (pluginStore.getBoolean("redmine.submit.test.suite.collection", false)) {
				RedmineUtil.createIssueForTestSuiteCollection(url, accessKey, version, projectId, 0, priority, statusIds,
						dueDate, member, tracker, (TestSuiteCollectionExecutionContext) eventObject.getExecutionContext());
			}
			// Returning here keeps a collection event away from the suite cast below.
			return;
		}
		TestSuiteExecutionContext testSuiteContext = (TestSuiteExecutionContext) eventObject.getExecutionContext();
		// The parent stays 0 when the suite issue is not filed. Otherwise it is the id that
		// createIssueForTestSuite returns, and the test cases' issues go under it.
		int parentId = 0;
		if (pluginStore.getBoolean("redmine.submit.test.suite", false)) {
			parentId = RedmineUtil.createIssueForTestSuite(url, accessKey, version, projectId, 0, priority, statusIds,
					dueDate, member, tracker, testSuiteContext);
		}
		if (pluginStore.getBoolean("redmine.auto.submit.issue", false)) {
			RedmineUtil.createIssuesForTestCases(url, accessKey, version, projectId, parentId, priority, statusIds,
					dueDate, member, tracker, testSuiteContext, pluginStore.getBoolean("redmine.attach.screenshot", false),
					pluginStore.getBoolean("redmine.attach.video", false), null);
		}
	}

	/**
	 * The comma-joined fields of the model object that the page stored under this key.
	 */
	private List<String> getFields(PluginPreference pluginStore, String key) {
		// For example, "7,plugin-test,Plugin Test" gives three fields. String.split drops trailing
		// empty fields, so a value that ends in commas yields fewer.
		return Arrays.asList(pluginStore.getString(key, "").split(","));
	}

	private int getStatusId(PluginPreference pluginStore, String key) {
		return new RedmineIssueStatus(getFields(pluginStore, key)).getId();
	}

	/**
	 * The page stores the deadline as year/month/day with a zero-based month; none gives null.
	 */
	private Date getDeadline(String deadline) {
		if (deadline.isEmpty()) {
			return null;
		}
		String[] parts = deadline.split("/");
		// "2030/0/31" gives January 31, 2030, at midnight in the default time zone. The calendar
		// is lenient, so "2030/1/30" rolls over to March 2.
		return new GregorianCalendar(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]))
				.getTime();
	}
}
