/*
 * Derives the collection's counts and its note from the execution context on each call. It reuses
 * TestSuiteStatusSummary for every suite's pass count and case count.
 */
package com.belsatro.plugin.redmine.model;

import com.belsatro.platform.api.execution.TestSuiteCollectionExecutionContext;
import com.belsatro.platform.api.execution.TestSuiteExecutionContext;

/**
 * A collection run's result; a suite counts as a pass when all its test cases pass. toString is
 * the note written on the collection's issue.
 */
public class TestSuiteCollectionStatusSummary {
	private final TestSuiteCollectionExecutionContext testSuiteCollectionContext;

	public TestSuiteCollectionStatusSummary(TestSuiteCollectionExecutionContext testSuiteCollectionContext) {
		this.testSuiteCollectionContext = testSuiteCollectionContext;
	}

	public String getSourceId() {
		return testSuiteCollectionContext.getSourceId();
	}

	public int getTotalTestSuites() {
		return testSuiteCollectionContext.getTestSuiteResults().size();
	}

	public int getTotalPasses() {
		// A suite passes when its passes equal its cases, so a suite with no cases counts as
		// passed. With Smoke at 1 of 1 and Login at 0 of 1, the total is 1.
		return (int) testSuiteCollectionContext.getTestSuiteResults().stream()
				.map(TestSuiteStatusSummary::new)
				.filter(suite -> suite.getTotalPasses() == suite.getTotalTestCases()).count();
	}

	@Override
	public String toString() {
		StringBuilder note = new StringBuilder("Test suite collection: " + getSourceId() + "\nPassed "
				+ getTotalPasses() + " of " + getTotalTestSuites() + " test suites");
		// There is one line per suite, under the header line, in the context's suite order.
		for (TestSuiteExecutionContext testSuite : testSuiteCollectionContext.getTestSuiteResults()) {
			TestSuiteStatusSummary suite = new TestSuiteStatusSummary(testSuite);
			note.append("\n- ").append(suite.getSourceId()).append(": passed ").append(suite.getTotalPasses())
					.append(" of ").append(suite.getTotalTestCases());
		}
		return note.toString();
	}
}
