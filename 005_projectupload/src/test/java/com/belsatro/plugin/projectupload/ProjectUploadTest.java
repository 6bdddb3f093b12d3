/*
 * Tests project upload against an UploadServer stub that starts once for the class and accepts one
 * email and password, with the login URL pointed at it through a system property. Before each test
 * a temporary project gets a link file naming its own folder as the project id, plus a small zip,
 * and becomes current. The tests cover the connector's create-then-update path and its failures,
 * the preference page, TestMeHere's output and the tool item that opens the page. Because the
 * server is shared, results are filtered by this project's id.
 */
package com.belsatro.plugin.projectupload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.belsatro.platform.api.extension.PluginPreferencePage;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.platform.api.ui.DialogActionService;
import com.belsatro.stubs.PageDriver;
import com.belsatro.stubs.UploadServer;
import com.belsatro.stubs.UploadServer.Repository;

/**
 * Only the failure test has an order, so it runs before the others.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ProjectUploadTest {
	// The credentials that TestMeHere logs in with.
	private static final String EMAIL = "jane.doe@example.com";
	private static final String PASSWORD = "YOUR_PASSWORD";
	private static UploadServer server;
	private static String serverUrl;

	@TempDir
	Path project;
	private Path zip;

	@BeforeAll
	static void startServer() throws Exception {
		server = new UploadServer(0, EMAIL, PASSWORD);
		serverUrl = "http://127.0.0.1:" + server.start();
		// Set before any test, so code that logs in reaches the stub.
		System.setProperty("belsatro.loginUrl", serverUrl + "/v1/auth/login");
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@BeforeEach
	void openProject() throws Exception {
		// The temp folder's name differs per test, so each test has its own project id on the
		// shared server.
		Files.writeString(project.resolve(ProjectUploadHelper.LINK_FILE),
				"integration.enabled=true\nproject.id=" + project.getFileName() + "\nproject.name=Demo\n");
		zip = Files.write(project.resolve("project.zip"), new byte[] { 'P', 'K', 3, 4 });
		ApplicationManager.getInstance().getProjectManager().setCurrentProject(new ProjectEntity(project.toFile()));
	}

	@Test
	void uploadCreatesTheRepositoryThenUpdatesIt() throws Exception {
		// Two uploads with the same repository name leave one repository at version 2 holding the
		// zip's bytes, so the second call updates rather than creates.
		ProjectUploadConnector.startUploadProcess(serverUrl, EMAIL, PASSWORD, "Scripts", "Nightly", zip.toString());
		ProjectUploadConnector.startUploadProcess(serverUrl, EMAIL, PASSWORD, "Scripts", "Nightly", zip.toString());

		List<Repository> repositories = server.getRepositories().stream()
				.filter(repository -> repository.projectId().equals(project.getFileName().toString())).toList();
		assertEquals(1, repositories.size());
		assertEquals("Scripts", repositories.get(0).name());
		assertEquals(2, repositories.get(0).version());
		assertArrayEquals(Files.readAllBytes(zip), server.getUpload(repositories.get(0).uploadedPath()));
	}

	/** Runs first, before a login is cached for the whole JVM. */
	@Test
	@Order(1)
	void uploadReportsAFailedLoginAndAFileThatWasNotUploaded() {
		RuntimeException login = assertThrows(RuntimeException.class,
				() -> ProjectUploadConnector.startUploadProcess(serverUrl, EMAIL, "wrong", "Scripts", "Nightly", zip.toString()));
		// A wrong password stops the process with the status code in the message.
		assertEquals("Jwt Authorization failed with status code: 401", login.getMessage());

		// A missing file fails the upload, and no repository is left for this project.
		String missing = project.resolve("missing.zip").toString();
		RuntimeException upload = assertThrows(RuntimeException.class,
				() -> ProjectUploadConnector.startUploadProcess(serverUrl, EMAIL, PASSWORD, "Scripts", "Nightly", missing));
		assertTrue(upload.getMessage().startsWith("Error uploading file to S3: "), upload.getMessage());
		assertTrue(server.getRepositories().stream()
				.noneMatch(repository -> repository.projectId().equals(project.getFileName().toString())));
	}

	@Test
	void pageChecksItsFieldsSavesThemAndShowsAFailedUpload() throws Exception {
		ProjectUploadPreferencePage page = PageDriver.open(new ProjectUploadPreferencePage());
		try {
			PageDriver.<Button>field(page, "chckEnableIntegration").setSelection(true);
			Button upload = PageDriver.field(page, "btnTriggerFunction");
			// Emptied so the URL check fails; the file path is empty too, yet only the URL message
			// appears, so the URL is checked first.
			PageDriver.<Text>field(page, "txtTestOpsServerUrl").setText("");
			assertEquals(List.of("Validation Error: Server URL is required."), PageDriver.run(() -> PageDriver.click(upload), () -> true));

			// Points the page at a port where nothing listens, so the upload itself fails.
			try (ServerSocket closed = new ServerSocket(0)) {
				PageDriver.<Text>field(page, "txtTestOpsServerUrl").setText("http://127.0.0.1:" + closed.getLocalPort());
			}
			PageDriver.<Text>field(page, "txtTestOpsUsername").setText(EMAIL);
			PageDriver.<Text>field(page, "txtTestOpsAPIKey").setText(PASSWORD);
			PageDriver.<Text>field(page, "txtRepositoryName").setText("Scripts");
			assertEquals(List.of("Validation Error: Please select a .zip file."), PageDriver.run(() -> PageDriver.click(upload), () -> true));

			PageDriver.<Text>field(page, "txtFilePath").setText(zip.toString());
			Label uploading = PageDriver.field(page, "lblUploadingMessage");
			// The condition holds once the uploading label is hidden again, so the upload's error
			// dialog is collected.
			List<String> dialogs = PageDriver.run(() -> PageDriver.click(upload), () -> !uploading.getVisible());
			assertEquals(1, dialogs.size());
			assertTrue(dialogs.get(0).startsWith("Upload Error: Failed to upload the project"), dialogs.get(0));

			// performOk still returns true after a failed upload and saves the fields read back
			// below.
			assertTrue(page.performOk());
		} finally {
			PageDriver.close(page);
		}
		PluginPreference saved = new PluginPreference(new File(project.toFile(), "settings/" + ProjectUploadConstants.PLUGIN_ID + ".properties"));
		assertEquals("Scripts", saved.getString("REPOSITORY_NAME", null));
		assertEquals(zip.toString(), saved.getString("BROWSE_PROJECT_FILE", null));
	}

	@Test
	void testMeHerePrintsTheAuthorizationHeader() {
		// System.out is swapped to capture TestMeHere's output and restored in finally so later
		// tests print normally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			TestMeHere.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// Expects a line of "Bearer " followed by 36 hex digits and dashes.
		assertTrue(printed.toString().lines().anyMatch(line -> line.matches("Bearer [0-9a-f-]{36}")), printed.toString());
	}

	@Test
	void toolItemOpensTheUploadPage() {
		DialogActionService dialogs = ApplicationManager.getInstance().getUIServiceManager().getService(DialogActionService.class);
		// Another page is registered first, so the tool item has to pick the upload page out of
		// several.
		dialogs.addPreferencePage(new PluginPreferencePage() {
			public String getName() {
				return "Other";
			}

			public String getPageId() {
				return "other";
			}

			public Class<? extends PreferencePage> getPreferencePageClass() {
				return OtherPage.class;
			}
		});
		dialogs.addPreferencePage(new ProjectUploadPluginPreferencePage());

		// The dialog record names the page that opened.
		assertEquals(List.of("Preferences: ProjectUploadPreferencePage"),
				PageDriver.run(() -> new ProjectUploadToolItemDescription().handleEvent(), () -> true));
	}

	/**
	 * Minimal page whose content is one label, used only as the other registered page.
	 */
	public static class OtherPage extends PreferencePage {
		@Override
		protected Control createContents(Composite parent) {
			return new Label(parent, 0);
		}
	}
}
