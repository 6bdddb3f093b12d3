/*
 * Provides a dynamic test-suite query that returns every test case of the project except those
 * named in a remote exclusion list. query() checks the enable flag in the plugin store and walks
 * the test case folder recursively. Through the shared event-listener singleton it then obtains a
 * test session id, fetches that session's exclusions, deletes the session and filters by test case
 * id. testSessionId and excludeTestCase are fields filled by getExcludeTestCase, so getTestCaseRun
 * must run after it.
 */
package com.belsatro.plugin.sealights;

import com.belsatro.platform.api.controller.FolderController;
import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.extension.DynamicQueryingTestSuiteDescription;
import com.belsatro.platform.api.model.FolderEntity;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.model.TestCaseEntity;
import com.belsatro.platform.api.model.TestSuiteEntity;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.plugin.restclient.APIException;

import java.io.IOException;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class SealightsDynamicTestSuites implements DynamicQueryingTestSuiteDescription, SealightsComponent {

    private static final String FOLDER_TEST_CASE = "Test Cases";

    private static final String PLUGIN_NAME = "Sealights";

    private FolderController folderController;

    /**
     * Fetched from the singleton, so every query works through the same listener object.
     */
    private SealightsEventListenerInitializer eventListener;

    private String testSessionId;

    private List<String> excludeTestCase;

    public SealightsDynamicTestSuites() {
        folderController = ApplicationManager.getInstance().getControllerManager().getController(FolderController.class);
        eventListener = SealightsEventListenerInitializer.getInstance();
    }

    @Override
    public String getQueryingType() {
        return PLUGIN_NAME;
    }

    @Override
    public List<TestCaseEntity> query(ProjectEntity project, TestSuiteEntity testSuite, String fullSearchText) throws ResourceException {
        System.out.println("In SealightsDynamicTestSuites query()");
        PluginPreference pluginStore = getPluginStore();
		boolean isIntegrationEnabled = pluginStore.getBoolean(SealightsContains.PREF_SEALIGHTS_ENABLED, false);
		// A missing or false enable flag returns an empty list, not the full set of test cases.
		if (!isIntegrationEnabled) {
            System.out.println("SealightsDynamicTestSuites is not enabled!");
			return new ArrayList<>();
		}
        System.out.println("SealightsDynamicTestSuites is enabled!");
        FolderEntity testCaseRoot = folderController.getFolder(project, FOLDER_TEST_CASE);
        List<TestCaseEntity> allTestCases = getAllTestCases(project, testCaseRoot);
        System.out.println("Got all test cases.");
        try {
            getExcludeTestCase();
            allTestCases = getTestCaseRun(allTestCases);
            return allTestCases;
        } catch (Exception e) {
            // Without the exclusions nothing is left out, so the suite runs every test case.
            System.out.println(e);
            System.out.println("Completed filtering test cases.");
            return allTestCases;
        }
    }

    /**
     * Collects depth-first: a folder's own test cases, then each subfolder's in turn, appended to
     * the list the controller returned. Example: a root holding t1 and a subfolder A holding t2
     * gives [t1, t2].
     */
    private List<TestCaseEntity> getAllTestCases(ProjectEntity project, FolderEntity parentFolder)
            throws ResourceException {
        List<TestCaseEntity> childTestCases = folderController.getChildTestCases(project, parentFolder);
        for (FolderEntity childFolder : folderController.getChildFolders(project, parentFolder)) {
            childTestCases.addAll(getAllTestCases(project, childFolder));
        }
        return childTestCases;
    }

    /**
     * Order matters: the exclusion list is fetched with the session id before the session is
     * deleted. If the delete throws, the catch in query returns the unfiltered list even though
     * the exclusions were fetched.
     */
    private void getExcludeTestCase() throws ResourceException, IOException, URISyntaxException, GeneralSecurityException, APIException {
        testSessionId = eventListener.getTestSessionId();
        excludeTestCase = eventListener.getTestExclude(testSessionId);
        eventListener.deleteTestSession(testSessionId);
        System.out.println("Test session id was deleted!");
    }

    /**
     * A test case is dropped only when its getId() exactly equals an entry of excludeTestCase; a
     * null list throws inside the try in query, which then returns every test case.
     */
    private List<TestCaseEntity> getTestCaseRun(List<TestCaseEntity> allTestCases) {
        return allTestCases.stream()
                .filter(data -> !excludeTestCase.contains(data.getId()))
                .collect(Collectors.toList());
    }
}
