// Stand-in for the host platform: a test case, its id the path in the project without extension, such as "Test Cases/Login/Valid".
package com.belsatro.platform.api.model;

public class TestCaseEntity {
	private final String id;

	public TestCaseEntity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
