// Stand-in for the host platform: a collection's run; its suite list fills while it runs.
package com.belsatro.platform.api.execution;

import java.util.List;

public class TestSuiteCollectionExecutionContext extends ExecutionContext {
	private final List<TestSuiteExecutionContext> testSuiteResults;

	public TestSuiteCollectionExecutionContext(String id, String sourceId,
			List<TestSuiteExecutionContext> testSuiteResults) {
		super(id, sourceId);
		this.testSuiteResults = testSuiteResults;
	}

	public List<TestSuiteExecutionContext> getTestSuiteResults() {
		return testSuiteResults;
	}
}
