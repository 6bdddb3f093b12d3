/*
 * Files Redmine issues from test execution results through one shared static Redmine connection.
 * createRedmineManager must run first, because every method that reads the static manager throws
 * when it is still null. The two public name lookups are the exception: each builds its own
 * short-lived manager instead. Suite and collection results each become one issue, while a suite's
 * test cases each get their own. All of these funnel into the full createIssue. It finds an
 * existing issue by project and subject, then either creates a new one or updates that issue's
 * notes, attachments and status.
 */
package com.belsatro.plugin.redmine.util;

import com.belsatro.platform.api.controller.ReportController;
import com.belsatro.platform.api.execution.TestSuiteCollectionExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteExecutionContext;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.model.ReportEntity;
import com.belsatro.platform.api.report.TestCaseRecord;
import com.belsatro.platform.api.report.TestSuiteRecord;
import com.belsatro.plugin.redmine.RedmineComponent;
import com.belsatro.plugin.redmine.model.AttachmentInfo;
import com.belsatro.plugin.redmine.model.RedmineIssuePriority;
import com.belsatro.plugin.redmine.model.RedmineMembership;
import com.belsatro.plugin.redmine.model.RedmineTracker;
import com.belsatro.plugin.redmine.model.TestCaseStatusSummary;
import com.belsatro.plugin.redmine.model.TestSuiteCollectionStatusSummary;
import com.belsatro.plugin.redmine.model.TestSuiteStatusSummary;
import com.taskadapter.redmineapi.IssueManager;
import com.taskadapter.redmineapi.RedmineException;
import com.taskadapter.redmineapi.RedmineManager;
import com.taskadapter.redmineapi.RedmineManagerFactory;
import com.taskadapter.redmineapi.bean.Attachment;
import com.taskadapter.redmineapi.bean.Issue;
import com.taskadapter.redmineapi.bean.IssueFactory;
import com.taskadapter.redmineapi.bean.IssuePriority;
import com.taskadapter.redmineapi.bean.IssueStatus;
import com.taskadapter.redmineapi.bean.Membership;
import com.taskadapter.redmineapi.bean.Project;
import com.taskadapter.redmineapi.bean.Tracker;
import com.taskadapter.redmineapi.bean.TrackerFactory;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every member is static, so the Redmine connection and the settings behind it are shared by all
 * callers in the process.
 */
public class RedmineUtil implements RedmineComponent {
    // Redmine manager is a project-specific manager to support one-redmine preference. 
    private static RedmineManager redmineManager;

    /**
     * Redmine 4 and later answer an update with 204 and no body, which the client library fails to
     * read, so this client gives such answers an empty body.
     */
    private static final HttpClient HTTP_CLIENT = HttpClientBuilder.create().useSystemProperties()
            .addInterceptorLast((HttpResponseInterceptor) (response, context) -> {
                // The interceptor runs on every response the shared client receives and only fills
                // in a missing entity, leaving responses that already have a body untouched.
                if (response.getEntity() == null)
                    response.setEntity(new StringEntity(""));
            }).build();
    
    /**
     * Encodes the key's bytes in the platform default charset, so decode returns the same text
     * only when it runs under the same default charset.
     */
    public static String encode(String accessKey) {
		return Base64.getEncoder().encodeToString(accessKey.getBytes());
    }
    
    /**
     * Reverses encode; a string that is not valid Base64 makes the decoder throw
     * IllegalArgumentException.
     */
    public static String decode(String encodedAccessKey) {
		return new String(Base64.getDecoder().decode(encodedAccessKey));
    }
    
    /**
     * Replaces any earlier manager, so all later static calls use the newest URL and key. Requests
     * go through HTTP_CLIENT, so they get its empty-body handling and the proxy settings from
     * system properties.
     */
    public static void createRedmineManager(String redmineUrl, String accessKey, String version) {
    	redmineManager = RedmineManagerFactory.createWithApiKey(redmineUrl, accessKey, HTTP_CLIENT);
    }
    
    /**
     * Lets callers check whether createRedmineManager has run before calling the methods that
     * throw without a manager.
     */
    public static boolean isRedmineManagerCreated() {
    	return redmineManager != null;
    }
    
    /**
     * Returns the projects the configured key can see, and treats an empty list as an error rather
     * than a valid result.
     */
    public static List<Project> getRelatedProjects() throws Exception {
    	if (redmineManager == null) {
    		throw new Exception("Unable to get RedmineManager. Please setting Redmine preference.");
    	}
    	List<Project> accessibleProjects = redmineManager.getProjectManager().getProjects();
        boolean hasRelatedProject = true;
        if (accessibleProjects == null || accessibleProjects.isEmpty())
        	hasRelatedProject = false;        
        
        if (accessibleProjects.isEmpty())
        	hasRelatedProject = false;        
        // Signals the no-project case with RedmineException, separate from the plain Exception
        // used when no manager exists.
        if (!hasRelatedProject) { 
            throw new RedmineException("There are no accessible project.");
        }
        return accessibleProjects;
    }
    
    /**
     * Create redmine issue for a test suite collection execution
     */
    public static int createIssueForTestSuiteCollection(String redmineUrl, String accessKey, String version, int projectId, int parrentId,
    												    RedmineIssuePriority priority,
            									 		int[] redmineBasicStatusIds,
            									 		Date dueDate,
            									 		RedmineMembership member,
            									 		RedmineTracker tracker,
    													TestSuiteCollectionExecutionContext testSuiteCollectionContext) throws Exception {
    	// The summary is built from the collection's execution context. Its toString becomes the
    	// note posted on the issue.
    	TestSuiteCollectionStatusSummary testSuiteCollectionSummary = new TestSuiteCollectionStatusSummary(testSuiteCollectionContext);
        // The subject is the dedup key: createIssue looks for an existing issue with this subject,
        // so a rerun of the same collection updates one issue instead of opening another.
        String subject = "[AUTO TEST]" + testSuiteCollectionSummary.getSourceId();
        String description = "Summary execution result of test suite collection: " + testSuiteCollectionSummary.getSourceId();
        // The result counts as passed only when every suite passed, for example 4 passes out of 4
        // suites. With 3 of 4 it counts as failed.
        boolean passed = testSuiteCollectionSummary.getTotalPasses() == testSuiteCollectionSummary.getTotalTestSuites();

        // Returns the created or updated issue id, or -1 when all suites passed and no matching
        // issue existed. No attachments are sent at this level.
        return createIssue(redmineUrl, accessKey, version, projectId, parrentId, subject, description, testSuiteCollectionSummary.toString(), new ArrayList<AttachmentInfo>(), priority.getId(),
                            redmineBasicStatusIds, dueDate, member.getUserID(), tracker, passed, null);
    }

    /**
     * Create redmine issue for a test suite execution
     */
    public static int createIssueForTestSuite(String redmineUrl, String accessKey, String version, int projectId, int parrentId,
											  RedmineIssuePriority priority,
         									  int[] redmineBasicStatusIds,
         									  Date dueDate,
         									  RedmineMembership member,
  											  RedmineTracker tracker,
  											  TestSuiteExecutionContext testSuiteContext) throws Exception {
    	TestSuiteStatusSummary testSuiteSummary = new TestSuiteStatusSummary(testSuiteContext);
    	String subject = "[AUTO TEST]" + testSuiteSummary.getSourceId();
    	String description = "Summary execution result of test suite: " + testSuiteSummary.getSourceId();
    	// Passed means passes equal the test case count. A fully passing suite with no earlier
    	// issue therefore produces no issue and returns -1.
    	boolean passed = testSuiteSummary.getTotalPasses() == testSuiteSummary.getTotalTestCases();

    	return createIssue(redmineUrl, accessKey, version, projectId, parrentId, subject, description, testSuiteSummary.toString(), new ArrayList<AttachmentInfo>(), priority.getId(),
    					   redmineBasicStatusIds, dueDate, member.getUserID(), tracker, passed, null);
    }
    
    /**
     * Create redmine issue for a test case execution
     */
    public static void createIssuesForTestCases(String redmineUrl, String accessKey, String version, int projectId, int parrentId,
    										    RedmineIssuePriority priority,
												int[] redmineBasicStatusIds,
												Date dueDate,
												RedmineMembership member,
												RedmineTracker tracker,
												TestSuiteExecutionContext testSuiteContext,
							 					boolean attachScreenshot,
							 					boolean attachVideo,
							 					String[] tags) throws Exception {
    	// The records are read back from the stored report of this suite run, not from the live
    	// execution context.
    	ReportController reportController = PlatformUtil.getPlatformController(ReportController.class);
    	ProjectEntity currentProject  = PlatformUtil.getCurrentProject();
    	ReportEntity report = reportController.getReport(currentProject, testSuiteContext.getReportId());
    	TestSuiteRecord suiteLog = reportController.getTestSuiteRecord(currentProject, report);
    	List<TestCaseRecord> childRecords = suiteLog.getTestCaseRecords();
    	// An index-based loop is used so each summary gets its 1-based position, which index + 1
    	// supplies.
    	for (int index = 0; index < childRecords.size(); index++) {
    		TestCaseRecord logRecord = childRecords.get(index);
    		try {
    			// The screenshot and video flags and the report folder decide which files the
    			// summary collects as attachments for this test case.
    			TestCaseStatusSummary testCaseSummary = new TestCaseStatusSummary(logRecord, attachScreenshot, attachVideo, report.getFolderLocation(), index + 1);
    			String subject = "[AUTO TEST]" + testCaseSummary.getName();
    	    	String description = "Summary execution result of test case: " + testCaseSummary.getName();
    	    	String note = testCaseSummary.toString();
    	    	// Each test case becomes a separate issue keyed by its own name. Only a status
    	    	// equal to the exact string PASSED counts as passed. The returned id is discarded.
    	    	createIssue(redmineUrl, accessKey, version, projectId, parrentId, subject, description, note, testCaseSummary.getAttachments(), priority.getId(),
 	    			   		redmineBasicStatusIds, dueDate, member.getUserID(), tracker, "PASSED".equals(testCaseSummary.getStatus()), tags);
    		} catch (Exception e) {
    			// A failure on one test case is printed and skipped, so the remaining test cases
    			// are still filed.
    			e.printStackTrace(System.err);
    		}
    	}
    }
    
    /**
     * Create issue with attachments, default status and tracker
     */
    public static int createIssue(String redmineUrl, String accessKey, String version, int projectId, int parrentId,
    							  String subject, String description, String note, List<AttachmentInfo> attachmentInfoList, int priorityId,
            					  int[] redmineBasicStatusIds, RedmineTracker redmineTracker, boolean passed, String[] tags) throws Exception {
    	// Sends a null due date and assignee 0, which the full overload treats as unset because it
    	// only applies a due date when non-null and an assignee when greater than 0.
    	return createIssue(redmineUrl, accessKey, version, projectId, parrentId, subject, description, note, attachmentInfoList, priorityId, redmineBasicStatusIds, null, 0, redmineTracker, passed, tags);
    }

    /**
     * Create issue with attachments, default status and tracker
     */
    public static int createIssue(String redmineUrl, String accessKey, String version, int projectId, int parrentId,
                                 String subject, String description, String note, List<AttachmentInfo> attachmentInfoList, int priorityId,
                                 int[] redmineBasicStatusIds, Date dueDate, int assigneeId, RedmineTracker redmineTracker, boolean passed, String[] tags) throws Exception {
        System.out.println("START to create isssue!" + subject);
        // This overload alone reaches the server to create or update, so the manager check guards
        // every issue-writing path above.
        if (redmineManager == null) {
    		throw new Exception("Unable to get RedmineManager. Please setting Redmine preference.");
    	}
        IssueManager issueManager = redmineManager.getIssueManager();
        // The lookup by numeric id gives the project identifier string, which the issue search
        // filter takes as project_id.
        String projectKey = redmineManager.getProjectManager().getProjectById(projectId).getIdentifier();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("project_id", projectKey);
        parameters.put("subject", subject);
        // In the Redmine issue API, status_id * matches issues in any status, closed ones
        // included. A closed issue with the same subject is therefore found and can be reopened
        // below.
        parameters.put("status_id", "*");
        List<Issue> issues = redmineManager.getIssueManager().getIssues(parameters).getResults();
        // Only the first page of search results is read, and when several issues match, only the
        // first returned one is used.
        if (issues.isEmpty()) { // create-new-issue action
        	// Returning before any upload means a passing result with no earlier issue sends no
        	// request to create or attach anything.
        	if (passed) // in case of TEST SUITE with all pass test cases -> should not create issue
        		return -1;
    		Issue issueToCreate = IssueFactory.create(projectId, subject);
            if (!description.isEmpty())
    			issueToCreate.setDescription(description);
            // Each file is uploaded first, and the returned attachment is tied to the issue when
            // the issue is saved.
            for (AttachmentInfo info: attachmentInfoList) {
                Attachment attachment = redmineManager.getAttachmentManager().uploadAttachment(
                		info.getContentType(), info.getFile());
                issueToCreate.addAttachment(attachment);
            }
            if (redmineTracker != null)
            	issueToCreate.setTracker(TrackerFactory.create(redmineTracker.getId(), redmineTracker.getName()));
            if (assigneeId > 0)
            	issueToCreate.setAssigneeId(assigneeId);
            if (dueDate != null)
            	issueToCreate.setDueDate(dueDate);
            issueToCreate.setPriorityId(priorityId);
            // A new issue always starts at the status in slot 0 of the array, so the array must
            // have at least one element here.
            issueToCreate.setStatusId(redmineBasicStatusIds[0]);
            if (parrentId > 0)
            	issueToCreate.setParentId(parrentId);
            Issue createdIssue = issueManager.createIssue(issueToCreate);
            // The note goes out in a second request after the issue is created, so it is added to
            // the new issue as an update rather than in the create request.
            if (!note.isEmpty()) {
            	createdIssue.setNotes(note);
            	issueManager.update(createdIssue);
            }
            return createdIssue.getId();
    	} else { // update issue action
        	// The update path reads slots 0 to 3 of the status array, so it needs at least four
        	// entries or it throws ArrayIndexOutOfBoundsException.
        	Issue issue = issues.get(0);
        	if (!description.isEmpty())
        		issue.setDescription(description);
            if (!note.isEmpty()) {
            	String currentNote = issue.getNotes();
            	// The new note is appended after a newline to the issue's existing notes value, or
            	// used alone when that value is null.
            	issue.setNotes(currentNote == null ? note : currentNote + "\n" + note);
            }
            for (AttachmentInfo info: attachmentInfoList) {
                Attachment attachment = redmineManager.getAttachmentManager().uploadAttachment(
                		info.getContentType(), info.getFile());
                issue.addAttachment(attachment);
            }
            if (assigneeId > 0)
            	issue.setAssigneeId(assigneeId);
            // Priority is always overwritten with the given value, unlike the assignee, which is
            // left unchanged when 0 is passed.
            issue.setPriorityId(priorityId);
            // All four checks compare against this one saved value, so a change made by one check
            // cannot trigger another. For example, with ids {1,2,3,5}, current status 1 and a
            // passing run, the status becomes 5. With current status 3 and a failing run, it
            // becomes 2 and the due date is refreshed. Any other combination keeps the current
            // status.
            int currentStatusId = issue.getStatusId();
            // Support related statuses. Only update status when current issue status and passed current test are matched with support statuses:
            if (redmineBasicStatusIds[0] == currentStatusId && passed)
            	issue.setStatusId(redmineBasicStatusIds[3]);
            if (redmineBasicStatusIds[1] == currentStatusId && passed)
            	issue.setStatusId(redmineBasicStatusIds[3]);
            // Failing runs move an issue from slot 2 or slot 3 back to slot 1. Only these failing
            // transitions change the due date.
            if (redmineBasicStatusIds[2] == currentStatusId && !passed) {
            	issue.setStatusId(redmineBasicStatusIds[1]);
            	if (dueDate != null)
            		issue.setDueDate(dueDate);
            }
            if (redmineBasicStatusIds[3] == currentStatusId && !passed) {
                issue.setStatusId(redmineBasicStatusIds[1]);
                if (dueDate != null)
                	issue.setDueDate(dueDate);
            }
            // The update is sent even when no status changed, so the new note, attachments and
            // priority are still saved.
            issueManager.update(issue);
    		return issue.getId();
    	}
    }
    
    public static List<Membership> getRelatedMember(String projectName) throws Exception {
		if (redmineManager == null) {
    		throw new Exception("Unable to get RedmineManager. Please setting Redmine preference.");
    	}
		// The name is resolved to an identifier first, because the member query is keyed by
		// identifier.
		String projectKey = getProjectKeyByName(redmineManager, projectName);
        return redmineManager.getProjectManager().getProjectMembers(projectKey);
    }
    
    public static int getProjectIdByName(String redmineUrl, String accessKey, String version, String projectName) throws Exception {
    	// Builds a separate manager with the library's default HTTP client. This lookup works
    	// without createRedmineManager and leaves the shared manager untouched.
    	RedmineManager mgr = RedmineManagerFactory.createWithApiKey(redmineUrl, accessKey);
    	return getProjectIdByName(mgr, projectName);
    }
    
    /**
     * Matches project names exactly and case-sensitively, and the first match wins. It returns 0
     * when no project has the name.
     */
    private static int getProjectIdByName(RedmineManager mgr, String projectName) throws Exception {
    	int projectId = 0;
    	if (mgr == null) {
    		throw new Exception("Unable to get RedmineManager. Please setting Redmine preference.");
    	}
        List<Project> projects = mgr.getProjectManager().getProjects();
        for (Project prj : projects) {
			if (prj.getName().equals(projectName)) {
				projectId = prj.getId();
				break;
			}
		}
        return projectId;
    }
    
    /**
     * Like getProjectIdByName, it uses its own manager and needs no earlier createRedmineManager
     * call.
     */
    public static String getProjectKeyByName(String redmineUrl, String accessKey, String version, String projectName) throws Exception {
    	RedmineManager mgr = RedmineManagerFactory.createWithApiKey(redmineUrl, accessKey);
    	return getProjectKeyByName(mgr, projectName);
    }
    
    /**
     * Uses the same exact first-match rule as the id lookup, but returns the project's identifier
     * string. When no project matches, the empty initial value is returned.
     */
    private static String getProjectKeyByName(RedmineManager mgr, String projectName) throws Exception {
    	String projectKey = "";
    	if (mgr == null) {
    		throw new Exception("Unable to get RedmineManager. Please setting Redmine preference.");
    	}
        List<Project> projects = mgr.getProjectManager().getProjects();
        for (Project prj : projects) {
			if (prj.getName().equals(projectName)) {
				projectKey = prj.getIdentifier();
				break;
			}
		}
        return projectKey;
    }
    
    /**
     * Gives the trackers enabled for the named project, which is fetched again by its identifier.
     */
    public static Collection<Tracker> getTrackers(String projectName) throws Exception {
		if (redmineManager == null) {
    		throw new Exception("Unable to get RedmineManager. Please setting Redmine preference.");
    	}
		String projectKey = getProjectKeyByName(redmineManager, projectName);
        return redmineManager.getProjectManager().getProjectByKey(projectKey).getTrackers();
    }
    
    /**
     * Gives the priorities defined on the server. Their ids are the values createIssue sets as the
     * issue priority.
     */
    public static List<IssuePriority> getPriorities() throws Exception {
		if (redmineManager == null) {
    		throw new Exception("Unable to get RedmineManager. Please setting Redmine preference.");
    	}
        return redmineManager.getIssueManager().getIssuePriorities();
    }
    
    /**
     * Gives all issue statuses defined on the server, from which the four ids in the status array
     * passed to createIssue can be chosen.
     */
    public static List<IssueStatus> getStatus() throws Exception {
		if (redmineManager == null) {
    		throw new Exception("Unable to get RedmineManager. Please setting Redmine preference.");
    	}
        return redmineManager.getIssueManager().getStatuses();
    }
        
}
