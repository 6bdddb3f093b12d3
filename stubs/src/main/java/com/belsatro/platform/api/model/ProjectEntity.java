// Stand-in for the host platform: an open project, kept in a folder that holds its <name>.prj file.
package com.belsatro.platform.api.model;

import java.io.File;

public class ProjectEntity {
	private final File folder;

	public ProjectEntity(File folder) {
		this.folder = folder.getAbsoluteFile();
	}

	/** The path of the project's file inside its folder. */
	public String getId() {
		return new File(folder, getName() + ".prj").getPath();
	}

	public String getFolderLocation() {
		return folder.getPath();
	}

	public String getName() {
		return folder.getName();
	}
}
