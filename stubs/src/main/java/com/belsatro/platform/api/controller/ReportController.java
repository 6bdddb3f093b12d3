// Stand-in for the host platform: a suite run's report is the folder Reports/<report id> of the
// project, holding the run's attachments and execution.tsv, a line per test case:
// id <tab> status <tab> attachment file names joined by ",".
package com.belsatro.platform.api.controller;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.model.ReportEntity;
import com.belsatro.platform.api.report.TestCaseRecord;
import com.belsatro.platform.api.report.TestSuiteRecord;

public class ReportController {
	private static final String RECORDS = "execution.tsv";

	public ReportEntity getReport(ProjectEntity project, String reportId) throws ResourceException {
		File folder = getFolder(project, reportId);
		if (!folder.isDirectory()) {
			throw new ResourceException("No report " + reportId, null);
		}
		return new ReportEntity(reportId, folder.getPath());
	}

	public TestSuiteRecord getTestSuiteRecord(ProjectEntity project, ReportEntity report) throws ResourceException {
		List<TestCaseRecord> records = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(new File(report.getFolderLocation(), RECORDS).toPath())) {
				String[] fields = line.split("\t", -1);
				List<String> attachments = fields[2].isEmpty() ? List.of() : Arrays.asList(fields[2].split(","));
				records.add(new TestCaseRecord(fields[0], fields[1], attachments));
			}
		} catch (IOException e) {
			throw new ResourceException("Unable to read report " + report.getId(), e);
		}
		return new TestSuiteRecord(records);
	}

	/** Makes the report's folder, where the run then copies its attachments. */
	public ReportEntity createReport(ProjectEntity project, String reportId) {
		File folder = getFolder(project, reportId);
		folder.mkdirs();
		return new ReportEntity(reportId, folder.getPath());
	}

	private static File getFolder(ProjectEntity project, String reportId) {
		return new File(project.getFolderLocation(), "Reports/" + reportId);
	}

	public void addTestCaseRecord(ReportEntity report, TestCaseRecord record) throws ResourceException {
		String line = record.getName() + "\t" + record.getStatus() + "\t" + String.join(",", record.getAttachments()) + "\n";
		try {
			Files.writeString(new File(report.getFolderLocation(), RECORDS).toPath(), line, StandardCharsets.UTF_8,
					StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			throw new ResourceException("Unable to write report " + report.getId(), e);
		}
	}
}
