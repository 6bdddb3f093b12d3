// Stand-in for the host platform: a folder of the project, its id the path in the project.
package com.belsatro.platform.api.model;

public class FolderEntity {
	private final String id;

	public FolderEntity(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
