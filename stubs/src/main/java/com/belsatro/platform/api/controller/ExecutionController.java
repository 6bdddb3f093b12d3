// Stand-in for the host platform: tells how the host runs, "KRE" as the runtime engine, "IDE" otherwise.
package com.belsatro.platform.api.controller;

public class ExecutionController {
	private String runningMode = "IDE";

	public String getRunningMode() {
		return runningMode;
	}

	public void setRunningMode(String runningMode) {
		this.runningMode = runningMode;
	}
}
