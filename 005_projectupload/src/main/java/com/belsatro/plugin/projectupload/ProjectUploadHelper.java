package com.belsatro.plugin.projectupload;

import com.belsatro.platform.api.service.ApplicationManager;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Properties;

/**
 * Reads the current project's link to the upload server from the file upload-server.properties in
 * the project's folder: integration.enabled, project.id and project.name, the id and name of the
 * server's project it is linked to. A missing file or key reads as not linked.
 */
public class ProjectUploadHelper {

    public static final String LINK_FILE = "upload-server.properties";

    public static String getTestOpsIntegrationStatus() {
        // Anything but "true" in any case, including a missing key or file, gives "false".
        return String.valueOf(Boolean.parseBoolean(readLink().getProperty("integration.enabled")));
    }

    public static String getProjectId() {
        return readLink().getProperty("project.id", "");
    }

    public static String getProjectName() {
        return readLink().getProperty("project.name", "");
    }

    /**
     * The batch's time stamp, such as 2024-10-21 08:25:16.
     */
    public static String getCurrentFormattedDateTime() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static Properties readLink() {
        Properties link = new Properties();
        String projectFolder = ApplicationManager.getInstance().getProjectManager().getCurrentProject().getFolderLocation();
        File file = new File(projectFolder, LINK_FILE);
        // A missing file leaves the properties empty, so callers get their defaults. A read
        // failure is only printed.
        if (file.isFile()) {
            try (Reader reader = new FileReader(file)) {
                link.load(reader);
            } catch (IOException e) {
                System.out.println("Unable to read " + file + ": " + e.getMessage());
            }
        }
        return link;
    }
}
