// Stand-in for the host platform: picks the test cases of a dynamic suite whose query has this type.
package com.belsatro.platform.api.extension;

import java.util.List;

import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.model.TestCaseEntity;
import com.belsatro.platform.api.model.TestSuiteEntity;

public interface DynamicQueryingTestSuiteDescription {
	String getQueryingType();

	List<TestCaseEntity> query(ProjectEntity project, TestSuiteEntity testSuite, String fullSearchText)
			throws ResourceException;
}
