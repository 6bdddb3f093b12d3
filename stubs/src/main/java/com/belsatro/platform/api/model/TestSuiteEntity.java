// Stand-in for the host platform: a test suite, its id the path in the project without extension.
package com.belsatro.platform.api.model;

public class TestSuiteEntity {
	private final String id;

	public TestSuiteEntity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
