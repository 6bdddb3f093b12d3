// Stand-in for the host platform: the report of one suite run, kept in its own folder.
package com.belsatro.platform.api.model;

public class ReportEntity {
	private final String id;
	private final String folderLocation;

	public ReportEntity(String id, String folderLocation) {
		this.id = id;
		this.folderLocation = folderLocation;
	}

	public String getId() {
		return id;
	}

	public String getFolderLocation() {
		return folderLocation;
	}
}
