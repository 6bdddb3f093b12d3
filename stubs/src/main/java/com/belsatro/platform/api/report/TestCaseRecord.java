// Stand-in for the host platform: one test case's line in a suite run's report.
package com.belsatro.platform.api.report;

import java.util.List;

public class TestCaseRecord {
	private final String name;
	private final String status;
	private final List<String> attachments;

	public TestCaseRecord(String name, String status, List<String> attachments) {
		this.name = name;
		this.status = status;
		this.attachments = attachments;
	}

	/** The test case's id, such as "Test Cases/Login/Valid". */
	public String getName() {
		return name;
	}

	/** PASSED, FAILED, ERROR or SKIPPED. */
	public String getStatus() {
		return status;
	}

	/** Names of the files, screenshots and videos, that the run left in the report's folder. */
	public List<String> getAttachments() {
		return attachments;
	}
}
