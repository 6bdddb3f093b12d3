/*
 * Tests the data builder through its page and through DataBuilderHelper's random value templates,
 * and checks the error that ApiClient's upload gives when nothing listens on the target port. The
 * page test drives real SWT widgets with PageDriver, then parses the generated file with regular
 * expressions.
 */
package com.belsatro.plugin.databuilder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.stubs.PageDriver;

class DataBuilderTest {

	@TempDir
	Path project;

	@Test
	void pageGeneratesTheDataFile() throws Exception {
		// The test creates the Data Files folder that the generated file is written to.
		Files.createDirectories(project.resolve("Data Files"));
		ApplicationManager.getInstance().getProjectManager().setCurrentProject(new ProjectEntity(project.toFile()));
		DataBuilderPreferencePage page = PageDriver.open(new DataBuilderPreferencePage());
		try {
			Button generate = findButton(page.getControl(), "Generate Data File");
			// With every field empty, only the first check's message appears.
			assertEquals(List.of("Validation Error: Data File Name is required."), PageDriver.run(() -> PageDriver.click(generate), () -> true));

			PageDriver.<Text>field(page, "txtDataFileName").setText("Users");
			// The trailing "|" adds no third column: only Name and Age are expected.
			PageDriver.<Text>field(page, "txtHeaders").setText("Name|Age|");
			PageDriver.<Text>field(page, "txtSampleValues").setText("{Abc}|{5::10}");
			PageDriver.<Spinner>field(page, "spnRowCount").setSelection(3);
			// An empty list means no dialog opened, so generation passed its checks.
			assertEquals(List.of(), PageDriver.run(() -> PageDriver.click(generate), () -> true));
		} finally {
			PageDriver.close(page);
		}

		String content = Files.readString(project.resolve("Data Files/Users.dat"));
		assertEquals(List.of("Name", "Age"), matches(content, "<name>(\\w+)</name>\\s*<size>"));
		List<String> rows = matches(content, "<data>(.*)</data>");
		assertEquals(3, rows.size());
		for (String row : rows) {
			// Each row holds one value per column, separated by a single space.
			String[] values = row.split(" ");
			assertEquals(2, values.length);
			// {Abc} gives an upper-case letter from A, B, C followed by two lower-case ones, and
			// {5::10} an integer from 5 to 10 inclusive.
			assertTrue(values[0].matches("[ABC][abc]{2}"), values[0]);
			int age = Integer.parseInt(values[1]);
			assertTrue(age >= 5 && age <= 10, values[1]);
		}
	}

	@Test
	void randomValuesFollowTheirTemplates() {
		// Values are random, so each template is tried twenty times.
		for (int run = 0; run < 20; run++) {
			assertTrue(DataBuilderHelper.getRandomValue("{123}").matches("[1-9][0-9]{2}"));
			int inRange = Integer.parseInt(DataBuilderHelper.getRandomValue("{98::100}"));
			assertTrue(inRange >= 98 && inRange <= 100);
			// Each position keeps the case of its template letter; a mixed template such as {aB7}
			// draws every character from its own characters.
			assertTrue(DataBuilderHelper.getRandomValue("{xyZ}").matches("[xyz]{2}[XYZ]"));
			assertTrue(DataBuilderHelper.getRandomValue("{aB7}").matches("[aB7]{3}"));
		}
		// A template with a decimal point comes back unchanged, symbols come back percent-encoded,
		// and spaces outside the braces become "+".
		assertEquals("4.25", DataBuilderHelper.getRandomValue("{4.25}"));
		assertEquals("%40%21", DataBuilderHelper.getRandomValue("{@!}"));
		assertTrue(DataBuilderHelper.getRandomValue("id {12} x").matches("id\\+[1-9][0-9]\\+x"));
	}

	@Test
	void uploadReportsAFailedConnection() throws Exception {
		Path archive = Files.write(project.resolve("project.zip"), new byte[] { 'P', 'K', 3, 4 });
		String uploadUrl;
		try (ServerSocket closed = new ServerSocket(0)) {
			uploadUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/files/0";
		}
		RuntimeException failure = assertThrows(RuntimeException.class, () -> ApiClient.uploadFileToS3(archive.toString(), uploadUrl));
		assertTrue(failure.getMessage().startsWith("Error uploading file to S3: "), failure.getMessage());
	}

	private static List<String> matches(String content, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(content);
		return matcher.results().map(result -> result.group(1)).toList();
	}

	/**
	 * Depth-first search for the first button with the given text, or null; the page keeps its
	 * generate button in no field.
	 */
	private static Button findButton(Control control, String text) {
		if (control instanceof Button button && text.equals(button.getText())) {
			return button;
		}
		if (control instanceof Composite composite) {
			return Arrays.stream(composite.getChildren()).map(child -> findButton(child, text))
					.filter(button -> button != null).findFirst().orElse(null);
		}
		return null;
	}
}
