// Stand-in for the host platform: a suite's run; its test case list fills while it runs.
package com.belsatro.platform.api.execution;

import java.util.List;

public class TestSuiteExecutionContext extends ExecutionContext {
	private final String reportId;
	private final List<TestCaseExecutionContext> testCaseContexts;

	public TestSuiteExecutionContext(String id, String sourceId, String reportId,
			List<TestCaseExecutionContext> testCaseContexts) {
		super(id, sourceId);
		this.reportId = reportId;
		this.testCaseContexts = testCaseContexts;
	}

	public String getReportId() {
		return reportId;
	}

	public List<TestCaseExecutionContext> getTestCaseContexts() {
		return testCaseContexts;
	}
}
