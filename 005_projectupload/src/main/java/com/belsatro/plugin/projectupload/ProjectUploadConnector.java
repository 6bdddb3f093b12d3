/*
 * Runs one upload from start to finish: it normalises the inputs, fetches an upload URL and PUTs
 * the project zip there, then searches the project's test projects and either creates a script
 * repository or updates the one whose name matches. The order matters because the path returned by
 * the upload-URL call is passed on to the create or update call. All requests go through
 * ApiClient, whose cached JWT means at most the first of them logs in.
 */
package com.belsatro.plugin.projectupload;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class ProjectUploadConnector {

    /**
     * Any exception from a step ends the method, so nothing is created or updated unless the file
     * upload returned 200.
     */
    public static void startUploadProcess(String serverUrl, String testOpsEmail,
            String testOpsPassword, String repositoryName, String repositoryDescription,
            String testOpsProjectPath) throws IOException, GeneralSecurityException {

        String projectFilePath = sanitizePath(testOpsProjectPath);
        String testOpsServerUrl = sanitizeUrl(serverUrl);
        // Double quotes are stripped, and the result is the login email for every request below.
        String testOpsUsername = sanitizeEmail(testOpsEmail);
        String testOpsProjectId = ProjectUploadHelper.getProjectId();
        String testOpsProjectName = ProjectUploadHelper.getProjectName();
        String currentDateTimeForBatch = ProjectUploadHelper.getCurrentFormattedDateTime();

        logProjectInfo(projectFilePath, testOpsServerUrl, testOpsUsername, testOpsPassword,
                testOpsProjectId, testOpsProjectName);

        String uploadURLJsonResponse = ApiClient.getUploadURL(testOpsServerUrl, testOpsUsername,
                testOpsPassword, projectFilePath, testOpsProjectId);
        JsonObject uploadInfo = parseJson(uploadURLJsonResponse);
        // The upload-URL response must be a JSON object with string members path and uploadUrl;
        // path is later sent as uploadedPath.
        String uploadedPath = uploadInfo.get("path").getAsString();
        String uploadUrl = uploadInfo.get("uploadUrl").getAsString();
        ApiClient.uploadFileToS3(projectFilePath, uploadUrl);

        String searchTestOpsRepository = ApiClient.sendSearchRequest(testOpsServerUrl,
                testOpsUsername, testOpsPassword, testOpsProjectId);

        JsonArray contentArray =
                parseJson(searchTestOpsRepository).getAsJsonArray("content");
        String scriptRepositoryId = findRepositoryId(contentArray, repositoryName);

        // Null means no search result had exactly this name, so a new repository is created;
        // otherwise the matched one is updated.
        if (scriptRepositoryId == null) {
            ApiClient.createNewScriptRepository(testOpsServerUrl, testOpsUsername, testOpsPassword,
                    repositoryName, repositoryDescription, testOpsProjectId,
                    currentDateTimeForBatch, projectFilePath, uploadedPath);
        } else {
            ApiClient.updateExistingScriptRepository(testOpsServerUrl, testOpsUsername,
                    testOpsPassword, scriptRepositoryId, currentDateTimeForBatch, projectFilePath,
                    uploadedPath);
        }
    }


    public static String sanitizeUrl(String url) {
        return url.replaceAll("\"", "");
    }

    /**
     * Turns each backslash into a forward slash, e.g. C:\p\a.zip becomes C:/p/a.zip, which the URL
     * builders in ApiClient rely on because they split at the last '/'.
     */
    public static String sanitizePath(String url) {
        return url.replaceAll("\\\\", "/");
    }

    private static String sanitizeEmail(String email) {
        return email.replaceAll("\"", "");
    }

    /**
     * The text must be a JSON object; an array or primitive makes getAsJsonObject throw
     * IllegalStateException.
     */
    private static JsonObject parseJson(String jsonString) {
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(jsonString);
        return jsonElement.getAsJsonObject();
    }

    /**
     * The password parameter is accepted but never printed.
     */
    private static void logProjectInfo(String projectFilePath, String serverUrl, String email,
            String password, String projectId, String testOpsProjectName) {
        System.out.println("Katalon Project Path: " + projectFilePath);
        System.out.println("TestOps Server URL: " + serverUrl);
        System.out.println("TestOps User Email: " + email);
        System.out.println("TestOps Project ID: " + projectId);
        System.out.println("TestOps Project Name: " + testOpsProjectName);
    }

    /**
     * Returns the id of the first item whose name equals repositoryName exactly, case included, so
     * with duplicate names the earliest wins and an empty array gives null. Each item must have id
     * and name members.
     */
    private static String findRepositoryId(JsonArray contentArray, String repositoryName) {
        for (JsonElement element : contentArray) {
            JsonObject item = element.getAsJsonObject();
            String id = item.get("id").getAsString();
            String name = item.get("name").getAsString();

            if (name.equals(repositoryName)) {
                System.out.println("Match found for name: " + name);
                System.out.println("ID: " + id + ", Name: " + name);
                return id;
            }
        }
        return null;
    }
}
