// Stand-in for the host platform: reads the project's folders, where a test case is a <name>.tc file.
package com.belsatro.platform.api.controller;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.belsatro.platform.api.model.FolderEntity;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.model.TestCaseEntity;

public class FolderController {
	public static final String TEST_CASE_EXTENSION = ".tc";

	public FolderEntity getFolder(ProjectEntity project, String path) {
		return new FolderEntity(path);
	}

	public List<TestCaseEntity> getChildTestCases(ProjectEntity project, FolderEntity folder) {
		List<TestCaseEntity> testCases = new ArrayList<>();
		for (File file : children(project, folder)) {
			if (file.isFile() && file.getName().endsWith(TEST_CASE_EXTENSION)) {
				String name = file.getName().substring(0, file.getName().length() - TEST_CASE_EXTENSION.length());
				testCases.add(new TestCaseEntity(folder.getId() + "/" + name));
			}
		}
		return testCases;
	}

	public List<FolderEntity> getChildFolders(ProjectEntity project, FolderEntity folder) {
		List<FolderEntity> folders = new ArrayList<>();
		for (File file : children(project, folder)) {
			if (file.isDirectory()) {
				folders.add(new FolderEntity(folder.getId() + "/" + file.getName()));
			}
		}
		return folders;
	}

	private List<File> children(ProjectEntity project, FolderEntity folder) {
		File[] files = new File(project.getFolderLocation(), folder.getId()).listFiles();
		if (files == null) {
			return List.of();
		}
		Arrays.sort(files);
		return Arrays.asList(files);
	}
}
