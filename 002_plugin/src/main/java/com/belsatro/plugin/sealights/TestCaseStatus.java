package com.belsatro.plugin.sealights;

/**
 * Test case statuses as Sealights receives them, by their lower-case names.
 */
public enum TestCaseStatus {
	/**
	 * The constant names are sent as they are, so they must stay lower case.
	 */
	passed, failed, skipped
}
