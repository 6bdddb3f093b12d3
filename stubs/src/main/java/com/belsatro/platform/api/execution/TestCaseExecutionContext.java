// Stand-in for the host platform: one test case's run, with its times in epoch milliseconds.
package com.belsatro.platform.api.execution;

public class TestCaseExecutionContext {
	private final String id;
	private final long startTime;
	private final long endTime;
	private final String testCaseStatus;

	public TestCaseExecutionContext(String id, long startTime, long endTime, String testCaseStatus) {
		this.id = id;
		this.startTime = startTime;
		this.endTime = endTime;
		this.testCaseStatus = testCaseStatus;
	}

	/** The test case's id, such as "Test Cases/Login/Valid". */
	public String getId() {
		return id;
	}

	public long getStartTime() {
		return startTime;
	}

	public long getEndTime() {
		return endTime;
	}

	/** PASSED, FAILED, ERROR or SKIPPED. */
	public String getTestCaseStatus() {
		return testCaseStatus;
	}
}
