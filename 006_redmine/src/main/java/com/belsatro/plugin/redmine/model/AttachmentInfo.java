package com.belsatro.plugin.redmine.model;

import java.io.File;

/**
 * A file to upload to an issue, with its content type.
 */
public class AttachmentInfo {
	private final String contentType;
	private final File file;

	public AttachmentInfo(String contentType, File file) {
		// The type sent with the upload, such as image/png, which TestCaseStatusSummary builds.
		this.contentType = contentType;
		this.file = file;
	}

	public String getContentType() {
		return contentType;
	}

	public File getFile() {
		return file;
	}
}
