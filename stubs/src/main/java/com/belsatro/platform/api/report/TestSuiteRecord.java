// Stand-in for the host platform: a suite run's report, its test cases in the order they ran.
package com.belsatro.platform.api.report;

import java.util.List;

public class TestSuiteRecord {
	private final List<TestCaseRecord> testCaseRecords;

	public TestSuiteRecord(List<TestCaseRecord> testCaseRecords) {
		this.testCaseRecords = testCaseRecords;
	}

	public List<TestCaseRecord> getTestCaseRecords() {
		return testCaseRecords;
	}
}
