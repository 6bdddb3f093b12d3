/*
 * Computes a suite's counts and note straight from its execution context, so each call reflects
 * the cases that the context holds at that moment.
 */
package com.belsatro.plugin.redmine.model;

import com.belsatro.platform.api.execution.TestCaseExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteExecutionContext;

/**
 * A suite run's result; the suite passes when all its test cases pass. toString is the note
 * written on the suite's issue.
 */
public class TestSuiteStatusSummary {
	private final TestSuiteExecutionContext testSuiteContext;

	public TestSuiteStatusSummary(TestSuiteExecutionContext testSuiteContext) {
		this.testSuiteContext = testSuiteContext;
	}

	public String getSourceId() {
		return testSuiteContext.getSourceId();
	}

	public int getTotalTestCases() {
		return testSuiteContext.getTestCaseContexts().size();
	}

	public int getTotalPasses() {
		// Only the exact status "PASSED" counts. FAILED, ERROR or any other value counts against
		// the suite, and a suite with no cases gives 0 of 0.
		return (int) testSuiteContext.getTestCaseContexts().stream()
				.filter(testCase -> "PASSED".equals(testCase.getTestCaseStatus())).count();
	}

	@Override
	public String toString() {
		StringBuilder note = new StringBuilder("Test suite: " + getSourceId() + "\nPassed " + getTotalPasses()
				+ " of " + getTotalTestCases() + " test cases");
		for (TestCaseExecutionContext testCase : testSuiteContext.getTestCaseContexts()) {
			// Each case gets one line with its id and raw status, in context order.
			note.append("\n- ").append(testCase.getId()).append(": ").append(testCase.getTestCaseStatus());
		}
		return note.toString();
	}
}
