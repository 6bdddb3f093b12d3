/*
 * Talks to a remote HTTP API for a project upload: it logs in for a JWT, asks the server for an
 * upload URL for a zip file, PUTs the zip to that URL, searches the project's test projects, and
 * creates or updates a script repository. Every request opens its own default Apache HttpClient
 * inside try-with-resources and closes it on return. The JWT is held in one static field shared by
 * all methods, so the first successful login is reused by every later call in the same JVM. Only
 * status 200 counts as success; any other status becomes a RuntimeException, while some I/O
 * failures come back as a null return instead.
 */
package com.belsatro.plugin.projectupload;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class ApiClient {

    /**
     * Static and process-wide: set once by createAuthorizationHeader and then sent on every later
     * request, whatever email and password those later calls pass.
     */
    private static String jwtToken = null;
    /**
     * Compared with exact equality, so 201 or 204 replies are treated as failures too.
     */
    private static final int SUCCESS_STATUS_CODE = 200;
    private static final String CONTENT_TYPE_ZIP = "application/zip";
    private static final String CONTENT_TYPE_JSON = "application/json";

    /**
     * Returns the raw login response body; a non-200 status or an I/O error is printed and ends in
     * a RuntimeException that names the cause.
     */
    public static String sendAuthorizationRequest(String testOpsEmail, String testOpsPassword) {

        // The login address comes from the system property belsatro.loginUrl, by default the public
        // one; the server URL passed to the other methods never affects where credentials are sent.
        String url = System.getProperty("belsatro.loginUrl", "https://" + "api.belsatro.com" + "/v1/auth/login");
        // Built with Gson so that quotes in the credentials are escaped
        JsonObject payload = new JsonObject();
        payload.addProperty("email", testOpsEmail);
        payload.addProperty("password", testOpsPassword);
        String jsonPayload = payload.toString();

        try (CloseableHttpClient client = HttpClients.createDefault()) {
            HttpPost request = new HttpPost(url);
            request.setHeader("Accept", CONTENT_TYPE_JSON);
            request.setHeader("Content-Type", CONTENT_TYPE_JSON);
            request.setEntity(new StringEntity(jsonPayload, StandardCharsets.UTF_8));

            // The status-check RuntimeException is printed by the inner catch below and thrown on
            // to the caller.
            try (CloseableHttpResponse response = client.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();

                System.out.println("statusCode" + statusCode);
                if (statusCode != SUCCESS_STATUS_CODE) {
                    throw new RuntimeException(
                            "Jwt Authorization failed with status code: " + statusCode);
                }
                // Returned unparsed; createAuthorizationHeader pulls the token out of this text.
                String responseContent = EntityUtils.toString(response.getEntity());
                System.out.println("Jwt Authorization completed successfully.");
                return responseContent;
            } catch (Exception e) {
                System.out.println(e.getMessage());
                throw e;
            }

        } catch (IOException e) {
            System.out.println(e.getMessage());
            throw new RuntimeException("Error sending Authorization Request: " + e.getMessage(), e);
        }
    }

    /**
     * Returns "Bearer <jwt>", logging in only when no token is cached. The login body must be a
     * JSON object whose data object holds a jwt string, e.g. {"data":{"jwt":"abc"}} yields "Bearer
     * abc". A missing data or jwt member throws before jwtToken is assigned, so the next call
     * tries to log in again.
     */
    public static String createAuthorizationHeader(String email, String password) {

        if (jwtToken != null) {
            return "Bearer " + jwtToken;
        }

        // Reached only while jwtToken is null; if this throws, nothing is cached and the next
        // caller retries the login.
        String authorizationResponse = sendAuthorizationRequest(email, password);

        // A failed login throws above, with a message that the page's error dialog shows.
        if (authorizationResponse == null) {
            throw new RuntimeException("Authorization response is null.");
        }

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(authorizationResponse).getAsJsonObject();
        jwtToken = jsonObject.getAsJsonObject("data").get("jwt").getAsString();
        return "Bearer " + jwtToken;
    }

    /**
     * Returns the raw JSON body of the upload-URL request, which startUploadProcess reads for its
     * path and uploadUrl members. A non-200 status throws a RuntimeException; an IOException,
     * whether from encoding or from the request, is printed and turned into a null return.
     */
    public static String getUploadURL(String testOpsServerUrl, String testOpsEmail,
            String testOpsPassword, String projectFilePath, String testOpsProjectId)
            throws IOException, GeneralSecurityException {

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            String encodedFileName = URLEncoder.encode(projectFilePath,
                    StandardCharsets.UTF_8.toString());
            // The whole project path is URL-encoded as objectName, while content type and project
            // id go in as given: path C:/p/a.zip and project 7 give
            // objectName=C%3A%2Fp%2Fa.zip&contentType=application/zip&projectId=7.
            String url = String.format(
                    "%s/api/v1/files/upload-url?objectName=%s&contentType=%s&projectId=%s&from-react-s3=true&fileType=REPOSITORY",
                    testOpsServerUrl, encodedFileName, CONTENT_TYPE_ZIP, testOpsProjectId);
            // Called inside the try; a failed login throws a RuntimeException, which the
            // IOException catch below lets through.
            String authHeader = createAuthorizationHeader(testOpsEmail, testOpsPassword);

            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Content-Type", CONTENT_TYPE_JSON);
            httpGet.setHeader("Authorization", authHeader);

            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != SUCCESS_STATUS_CODE) {
                    throw new RuntimeException(
                            "Upload URL request failed with status code: " + statusCode);
                }

                // Read fully into a string here, because the response and client are closed when
                // the try blocks end.
                String uploadURLJsonResponse = EntityUtils.toString(response.getEntity());
                System.out.println("Upload URL fetched successfully.");
                System.out.println("Response: " + uploadURLJsonResponse);

                return uploadURLJsonResponse;
            }

        } catch (IOException e) {
            System.out.println("Error fetching upload URL: " + e.getMessage());
            return null;
        }
    }

    /**
     * Sends the same request as getUploadURL, but encoding and login run before the try, so an
     * UnsupportedEncodingException from URLEncoder reaches the caller instead of producing null;
     * only I/O errors from creating the client or executing the request return null.
     */
    public static String getUploadURL2(String testOpsServerUrl, String testOpsEmail,
            String testOpsPassword, String projectFilePath, String testOpsProjectId)
            throws IOException, GeneralSecurityException {

        String encodedFileName = URLEncoder.encode(projectFilePath,
                StandardCharsets.UTF_8.toString());
        String url = String.format(
                "%s/api/v1/files/upload-url?objectName=%s&contentType=%s&projectId=%s&from-react-s3=true&fileType=REPOSITORY",
                testOpsServerUrl, encodedFileName, CONTENT_TYPE_ZIP, testOpsProjectId);
        String authHeader = createAuthorizationHeader(testOpsEmail, testOpsPassword);

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {

            HttpGet httpGet = new HttpGet(url);
            httpGet.setHeader("Content-Type", CONTENT_TYPE_JSON);
            httpGet.setHeader("Authorization", authHeader);

            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != SUCCESS_STATUS_CODE) {
                    throw new RuntimeException(
                            "Upload URL request failed with status code: " + statusCode);
                }

                String uploadURLJsonResponse = EntityUtils.toString(response.getEntity());
                System.out.println("Upload URL fetched successfully.");
                System.out.println("Response: " + uploadURLJsonResponse);

                return uploadURLJsonResponse;
            }

        } catch (IOException e) {
            System.out.println("Error fetching upload URL: " + e.getMessage());
            return null;
        }
    }

    /**
     * PUTs the file at projectFilePath as the request body to uploadUrl, which must be the
     * complete address taken from the upload-URL response; no Authorization header is added to
     * this request.
     */
    public static void uploadFileToS3(String projectFilePath, String uploadUrl) {
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPut putRequest = new HttpPut(uploadUrl);
            putRequest.setHeader("Content-Type", CONTENT_TYPE_ZIP);
            putRequest.setEntity(new FileEntity(new File(projectFilePath)));

            HttpResponse response = httpClient.execute(putRequest);
            int statusCode = response.getStatusLine().getStatusCode();

            // Thrown outside any RuntimeException catch, so a non-200 upload propagates to the
            // caller, and an IOException, such as a missing file, is thrown on below.
            if (statusCode != SUCCESS_STATUS_CODE) {
                throw new RuntimeException(
                        "Upload URL request failed with status code: " + statusCode);
            }

            System.out.println("File uploaded to S3 successfully.");

        } catch (IOException e) {
            throw new RuntimeException("Error uploading file to S3: " + e.getMessage(), e);
        }
    }

    /**
     * Prints the response body on success; a non-200 status or an I/O error ends in a
     * RuntimeException.
     */
    public static void updateExistingScriptRepository(String testOpsServerUrl, String testOpsEmail,
            String testOpsPassword, String scriptRepositoryID, String currentDateTimeForBatch,
            String projectFilePath, String uploadedPath) {
        // buildUpdateScriptRepoUrl runs inside the try, so its UnsupportedEncodingException, being
        // an IOException, is wrapped by the catch below as well.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            String url = buildUpdateScriptRepoUrl(testOpsServerUrl, scriptRepositoryID,
                    currentDateTimeForBatch, projectFilePath, uploadedPath);
            String authHeader = createAuthorizationHeader(testOpsEmail, testOpsPassword);

            // The POST has no body; every value travels in the query string built above.
            HttpPost postRequest = new HttpPost(url);
            postRequest.setHeader("Authorization", authHeader);

            try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != SUCCESS_STATUS_CODE) {
                    throw new RuntimeException(
                            "Update script repository failed with status code: " + statusCode);
                }

                System.out.println(
                        "Script repository Updated successfully. Status Code: " + statusCode);
                // Read only after the success line is printed, so a failure while reading the body
                // still surfaces as the wrapped IOException below.
                String responseBody = EntityUtils.toString(response.getEntity());
                System.out.println("Response: " + responseBody);
                System.out.println("***SUCCESS***");

            }
        } catch (IOException e) {
            throw new RuntimeException("Error updating script repository: " + e.getMessage(), e);
        }
    }

    /**
     * Prints the response body on success; a non-200 status or an I/O error ends in a
     * RuntimeException.
     */
    public static void createNewScriptRepository(String testOpsServerUrl, String testOpsEmail,
            String testOpsPassword, String repositoryName, String repositoryDescription,
            String projectId, String currentDateTimeForBatch, String filePath,
            String uploadedPath) {
        // URL building and login run inside the try; an encoding IOException is wrapped below,
        // while a login RuntimeException passes straight through.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            String url = buildCreateScriptRepoUrl(testOpsServerUrl, repositoryName,
                    repositoryDescription, projectId, currentDateTimeForBatch, filePath,
                    uploadedPath);
            String authHeader = createAuthorizationHeader(testOpsEmail, testOpsPassword);
            // Bodyless POST like the update call; name, description and file details are all in
            // the query string.
            HttpPost postRequest = new HttpPost(url);
            postRequest.setHeader("Authorization", authHeader);

            try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != SUCCESS_STATUS_CODE) {
                    throw new RuntimeException(
                            "Create new script repository failed with status code: " + statusCode);
                }

                System.out.println(
                        "New script repository created successfully. Status Code: " + statusCode);
                String responseBody = EntityUtils.toString(response.getEntity());
                System.out.println("Response: " + responseBody);
                System.out.println("***SUCCESS***");

            }
        } catch (IOException e) {
            throw new RuntimeException("Error creating new script repository: " + e.getMessage(), e);
        }
    }

    /**
     * Posts a search for TestProject records whose Project.id equals the given id and returns the
     * raw JSON body, which startUploadProcess reads as an object with a content array. Login runs
     * before the try, so its RuntimeException is never caught here; a non-200 status throws, and
     * an IOException is printed and returns null.
     */
    public static String sendSearchRequest(String testOpsServerUrl, String testOpsEmail,
            String testOpsPassword, String testOpsProjectId) {

        String url = String.format("%s/api/v1/search", testOpsServerUrl);
        String authHeader = createAuthorizationHeader(testOpsEmail, testOpsPassword);
        // Only page 0 with 30 items sorted by name ascending is requested, so findRepositoryId in
        // the connector sees at most the first 30 names.
        String jsonPayload = String.format(
                "{\"type\": \"TestProject\",\"conditions\": [{\"key\": \"Project.id\",\"operator\": \"=\",\"value\": \"%s\"}],\"pagination\": {\"page\": 0,\"size\": 30,\"sorts\": [\"name,asc\"]}}",
                testOpsProjectId);
        try (CloseableHttpClient client = HttpClients.createDefault()) {

            HttpPost request = new HttpPost(url);
            request.setHeader("Accept", CONTENT_TYPE_JSON);
            request.setHeader("Content-Type", CONTENT_TYPE_JSON);
            request.setHeader("Authorization", authHeader);
            request.setEntity(new StringEntity(jsonPayload));

            try (CloseableHttpResponse response = client.execute(request)) {
                int statusCode = response.getStatusLine().getStatusCode();

                if (statusCode != SUCCESS_STATUS_CODE) {
                    throw new RuntimeException(
                            "Search Project ID failed with status code: " + statusCode);
                }

                String responseContent = EntityUtils.toString(response.getEntity());
                System.out.println("Search completed successfully.");
                System.out.println("Response: " + responseContent);

                return responseContent;
            }

        } catch (IOException e) {
            System.out.println("Error sending search request: " + e.getMessage());
            return null;
        }
    }

    /**
     * Splits projectFilePath at its last '/', so the path must contain one: with none, lastIndexOf
     * gives -1 and substring(0, -1) throws StringIndexOutOfBoundsException. For C:/p/a.zip,
     * folderPath is C:/p and fileName a.zip, encoded as C%3A%2Fp and a.zip. Batch, folder and file
     * are URL-encoded; the repository id and uploadedPath are inserted unchanged.
     */
    private static String buildUpdateScriptRepoUrl(String testOpsServerUrl,
            String scriptRepositoryID, String currentDateTimeForBatch, String projectFilePath,
            String uploadedPath) throws UnsupportedEncodingException {

        int lastSlashIndex = projectFilePath.lastIndexOf("/");
        String folderPath = projectFilePath.substring(0, lastSlashIndex);
        String fileName = projectFilePath.substring(lastSlashIndex + 1);

        String encodedFolderPath = URLEncoder.encode(folderPath, StandardCharsets.UTF_8.toString());
        String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString());
        String encodedBatch =
                URLEncoder.encode(currentDateTimeForBatch, StandardCharsets.UTF_8.toString());

        // In the format string %% yields a single literal %, so the fixed query tail keeps its %2F
        // sequences after formatting.
        return String.format(
                "%s/api/v1/test-projects/%s/update-script-repo?batch=%s&folderPath=%s&fileName=%s&uploadedPath=%s&X-Amz-Date=20241021T082516Z&X-Amz-SignedHeaders=host&X-Amz-Expires=3600&X-Amz-Credential=YOUR_AWS_ACCESS_KEY_ID%%2F20241021%%2Fus-east-1%%2Fs3%%2Faws4_request&X-Amz-Signature=YOUR_AWS_SIGNATURE",
                testOpsServerUrl, scriptRepositoryID, encodedBatch, encodedFolderPath,
                encodedFileName, uploadedPath);
    }

    /**
     * Uses the same split as buildUpdateScriptRepoUrl, with the same need for a '/' in filePath.
     * Name and description are URL-encoded too, so My Repo is sent as My+Repo, while projectId and
     * uploadedPath go in as given.
     */
    private static String buildCreateScriptRepoUrl(String testOpsServerUrl,
            String repositoryName, String repositoryDescription, String projectId,
            String currentDateTimeForBatch, String filePath, String uploadedPath)
            throws UnsupportedEncodingException {

        int lastSlashIndex = filePath.lastIndexOf("/");
        String folderPath = filePath.substring(0, lastSlashIndex);
        String fileName = filePath.substring(lastSlashIndex + 1);

        String encodedScriptName =
                URLEncoder.encode(repositoryName, StandardCharsets.UTF_8.toString());
        String encodedScriptDescription =
                URLEncoder.encode(repositoryDescription, StandardCharsets.UTF_8.toString());
        String encodedFolderPath = URLEncoder.encode(folderPath, StandardCharsets.UTF_8.toString());
        String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString());
        String encodedBatch =
                URLEncoder.encode(currentDateTimeForBatch, StandardCharsets.UTF_8.toString());

        return String.format(
                "%s/api/v1/test-projects/upload-script-repo?name=%s&description=%s&projectId=%s&batch=%s&folderPath=%s&fileName=%s&uploadedPath=%s",
                testOpsServerUrl, encodedScriptName, encodedScriptDescription, projectId,
                encodedBatch, encodedFolderPath, encodedFileName, uploadedPath);
    }

}
