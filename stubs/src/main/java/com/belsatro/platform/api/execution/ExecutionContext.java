// Stand-in for the host platform: what an execution event carries, a suite's or a collection's run.
package com.belsatro.platform.api.execution;

public abstract class ExecutionContext {
	private final String id;
	private final String sourceId;

	protected ExecutionContext(String id, String sourceId) {
		this.id = id;
		this.sourceId = sourceId;
	}

	/** The id of this run. */
	public String getId() {
		return id;
	}

	/** The id of what runs, such as "Test Suites/Smoke". */
	public String getSourceId() {
		return sourceId;
	}
}
