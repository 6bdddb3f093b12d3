package com.belsatro.plugin.redmine.model;

import com.belsatro.platform.api.report.TestCaseRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A test case's line of a suite report. When the case did not pass, its attachments are the
 * screenshots and the videos that the report holds for it, each kind when asked for. toString is
 * the note written on the case's issue.
 */
public class TestCaseStatusSummary {
	private static final List<String> SCREENSHOT_EXTENSIONS = List.of("png", "jpg", "jpeg", "gif");
	private static final List<String> VIDEO_EXTENSIONS = List.of("mp4", "avi", "webm", "mov");

	private final TestCaseRecord record;
	private final int index;
	private final List<AttachmentInfo> attachments = new ArrayList<>();

	/**
	 * @param index the test case's one-based position within the suite
	 */
	public TestCaseStatusSummary(TestCaseRecord record, boolean attachScreenshot, boolean attachVideo,
			String reportFolder, int index) {
		this.record = record;
		this.index = index;
		// A passed case gets no attachments at all, whatever the flags say.
		if (!"PASSED".equals(record.getStatus())) {
			for (String fileName : record.getAttachments()) {
				// This takes the text after the last dot, lower-cased. A name with no dot yields
				// the whole name, which matches neither list.
				String extension = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
				// The type comes from the extension, so "jpg" gives image/jpg. A file in neither
				// list is skipped.
				if (attachScreenshot && SCREENSHOT_EXTENSIONS.contains(extension)) {
					// Report attachments are names relative to the report folder.
					attachments.add(new AttachmentInfo("image/" + extension, new File(reportFolder, fileName)));
				} else if (attachVideo && VIDEO_EXTENSIONS.contains(extension)) {
					attachments.add(new AttachmentInfo("video/" + extension, new File(reportFolder, fileName)));
				}
			}
		}
	}

	public String getName() {
		return record.getName();
	}

	public String getStatus() {
		return record.getStatus();
	}

	public List<AttachmentInfo> getAttachments() {
		return attachments;
	}

	@Override
	public String toString() {
		// Example: index 2 for Login with FAILED gives "Test case 2 of its suite: Login\nStatus:
		// FAILED".
		return "Test case " + index + " of its suite: " + getName() + "\nStatus: " + getStatus();
	}
}
