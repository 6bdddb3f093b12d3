// Stand-in for the host platform: the data of an execution event, under "org.eclipse.e4.data".
package com.belsatro.platform.api.event;

import com.belsatro.platform.api.execution.ExecutionContext;

public class ExecutionEvent {
	private final ExecutionContext executionContext;

	public ExecutionEvent(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}
}
