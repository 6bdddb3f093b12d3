/*
 * Wraps the HTTP calls of a project upload: logging in for a JWT, asking the server for an upload
 * URL, PUTting the zip file to a URL, and creating or updating a script repository that points at
 * the uploaded path, plus a project search. Each method opens its own default Apache HttpClient
 * and closes it when done. The token from the first successful login is kept in a static field and
 * sent as a Bearer header by every later authorized call. A non-200 status throws
 * RuntimeException; getUploadURL and sendSearchRequest return null on I/O errors, while the other
 * methods wrap those errors in RuntimeException.
 */
package com.belsatro.plugin.databuilder;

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

	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final String CONTENT_TYPE_ZIP = "application/zip";
	/**
	 * Every status check in this class tests for equality with this value, so other 2xx codes such
	 * as 201 or 204 are treated as failures.
	 */
	private static final int SUCCESS_STATUS_CODE = 200;
	/**
	 * Shared by all calls: null until createAuthorizationHeader first succeeds, then reused and
	 * never reset in this class, so later calls with different credentials still send the first
	 * token.
	 */
	private static String jwtToken = null;

	/**
	 * Posts the credentials as a JSON body and returns the raw response text unparsed; a non-200
	 * status and an I/O failure both surface as RuntimeException.
	 */
	public static String sendAuthorizationRequest(String katalonEmail, String katalonPassword) {
		// The system property belsatro.loginUrl points the login elsewhere.
		String url = System.getProperty("belsatro.loginUrl", "https://api.belsatro.com/v1/auth/login");

		// Prepare the JSON payload with credentials
		JsonObject payload = new JsonObject();
		payload.addProperty("email", katalonEmail);
		payload.addProperty("password", katalonPassword);
		String jsonPayload = payload.toString();

		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost request = new HttpPost(url);
			request.setHeader("Accept", CONTENT_TYPE_JSON);
			request.setHeader("Content-Type", CONTENT_TYPE_JSON);
			// The body is encoded explicitly as UTF-8, so non-ASCII characters in the email or
			// password are sent intact.
			request.setEntity(new StringEntity(jsonPayload, StandardCharsets.UTF_8));

			try (CloseableHttpResponse response = client.execute(request)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != SUCCESS_STATUS_CODE) {
					throw new RuntimeException("Jwt Authorization failed with status code: " + statusCode);
				}

				String responseContent = EntityUtils.toString(response.getEntity());
				System.out.println("Jwt Authorization completed successfully.");

				return responseContent; // Return the response content
			}
		} catch (IOException e) {
			throw new RuntimeException("Error sending Authorization Request: " + e.getMessage(), e);
		}
	}

	/**
	 * Returns "Bearer <jwt>" and logs in only when no token is cached. The reply must have the
	 * shape {"data":{"jwt":"..."}}; if data or jwt is missing, the getter chain fails with a
	 * runtime exception and nothing is cached.
	 */
	public static String createAuthorizationHeader(String katalonEmail, String katalonPassword) {

		if (jwtToken != null) {
			return "Bearer " + jwtToken;
		}

		String authorizationResponse = sendAuthorizationRequest(katalonEmail, katalonPassword);

		if (authorizationResponse == null) {
			throw new RuntimeException("Authorization response is null.");
		}

		JsonParser parser = new JsonParser();
		JsonObject jsonObject = parser.parse(authorizationResponse).getAsJsonObject();
		jwtToken = jsonObject.getAsJsonObject("data").get("jwt").getAsString();

		return "Bearer " + jwtToken;
	}

	/**
	 * Asks the server where to upload the zip and returns its JSON reply without parsing it. A
	 * failed login or a non-200 status throws, but an I/O error is printed and yields null, so
	 * callers must check for null.
	 */
	public static String getUploadURL(String katalonBaseUrl, String katalonEmail, String katalonPassword,
			String projectFilePath, String katalonProjectID) throws IOException, GeneralSecurityException {

		// URLEncoder form-encodes the whole path, slashes included: "out/my proj.zip" becomes
		// "out%2Fmy+proj.zip". The base URL and the project ID are inserted as given.
		String encodedFileName = URLEncoder.encode(projectFilePath, StandardCharsets.UTF_8.toString());

		// Construct the URL string directly with query parameters
		String url = String.format(
				"%s/api/v1/files/upload-url?objectName=%s&contentType=application/zip&projectId=%s&from-react-s3=true&fileType=REPOSITORY",
				katalonBaseUrl, encodedFileName, katalonProjectID);

		// Uses the cached token when there is one, so only the first authorized call in a run
		// performs a login.
		String authHeader = createAuthorizationHeader(katalonEmail, katalonPassword);

		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpGet httpGet = new HttpGet(url);
			httpGet.setHeader("Content-Type", CONTENT_TYPE_JSON);
			httpGet.setHeader("Authorization", authHeader);

			try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
				int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != SUCCESS_STATUS_CODE) {
					throw new RuntimeException("Upload URL request failed with status code: " + statusCode);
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
	 * Sends the file as the PUT body to the given URL; a non-200 status or an I/O error ends in a
	 * RuntimeException.
	 */
	public static void uploadFileToS3(String projectFilePath, String uploadUrl) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			HttpPut putRequest = new HttpPut(uploadUrl);
			// The content type is fixed to zip whatever the file holds; FileEntity streams the
			// file from disk rather than loading it into memory.
			putRequest.setHeader("Content-Type", CONTENT_TYPE_ZIP);

			// Use FileEntity directly to upload the file
			putRequest.setEntity(new FileEntity(new File(projectFilePath)));

			HttpResponse response = httpClient.execute(putRequest);
			int statusCode = response.getStatusLine().getStatusCode();

			if (statusCode != SUCCESS_STATUS_CODE) {
				throw new RuntimeException("Upload URL request failed with status code: " + statusCode);
			}

			System.out.println("File uploaded to S3 successfully.");
		} catch (IOException e) {
			throw new RuntimeException("Error uploading file to S3: " + e.getMessage(), e);
		}
	}

	/**
	 * Points an existing repository at the newly uploaded file with a bodyless POST whose
	 * parameters all travel in the query string; throws RuntimeException on a non-200 status or an
	 * I/O failure.
	 */
	public static void updateExistingScriptRepository(String katalonServerUrl, String katalonEmail,
			String katalonPassword, String katalonScriptRepositoryID, String currentDateTimeForBatch,
			String projectFilePath, String uploadedPath) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			// Built inside the try so that the UnsupportedEncodingException the builder may throw,
			// which is an IOException, is wrapped by the catch below.
			String url = buildUpdateScriptRepoUrl(katalonServerUrl, katalonScriptRepositoryID, currentDateTimeForBatch,
					projectFilePath, uploadedPath);
			String authHeader = createAuthorizationHeader(katalonEmail, katalonPassword);

			HttpPost postRequest = new HttpPost(url);
			postRequest.setHeader("Authorization", authHeader);

			try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != SUCCESS_STATUS_CODE) {
					throw new RuntimeException("Update script repository failed with status code: " + statusCode);
				}

				System.out.println("Script repository Updated successfully. Status Code: " + statusCode);
				// The body is read only for logging; nothing is returned to the caller.
				String responseBody = EntityUtils.toString(response.getEntity());
				System.out.println("Response: " + responseBody);

				System.out.println("***SUCCESS***");
			}
		} catch (IOException e) {
			throw new RuntimeException("Error updating script repository: " + e.getMessage(), e);
		}
	}

	/**
	 * Follows the same flow as updateExistingScriptRepository but asks the server to create a
	 * repository with the given name, description and project ID.
	 */
	public static void createNewScriptRepository(String katalonServerUrl, String katalonEmail, String katalonPassword,
			String katalonRepositoryName, String katalonRepositoryDescription, String katalonProjectID,
			String currentDateTimeForBatch, String projectFilePath, String uploadedPath) {
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			String url = buildCreateScriptRepoUrl(katalonServerUrl, katalonRepositoryName, katalonRepositoryDescription,
					katalonProjectID, currentDateTimeForBatch, projectFilePath, uploadedPath);
			String authHeader = createAuthorizationHeader(katalonEmail, katalonPassword);

			HttpPost postRequest = new HttpPost(url);
			postRequest.setHeader("Authorization", authHeader);

			try (CloseableHttpResponse response = httpClient.execute(postRequest)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != SUCCESS_STATUS_CODE) {
					throw new RuntimeException("Create new script repository failed with status code: " + statusCode);
				}

				System.out.println("New script repository created successfully. Status Code: " + statusCode);
				String responseBody = EntityUtils.toString(response.getEntity());
				System.out.println("Response: " + responseBody);

				System.out.println("***SUCCESS***");

			}
		} catch (IOException e) {
			throw new RuntimeException("Error creating new script repository: " + e.getMessage(), e);
		}
	}

	/**
	 * Searches for TestProject records whose Project.id equals the given ID, taking page 0 with up
	 * to 30 results sorted by name ascending, and returns the raw JSON. As in getUploadURL, an I/O
	 * error yields null instead of an exception.
	 */
	public static String sendSearchRequest(String katalonServerUrl, String katalonEmail, String katalonPassword,
			String katalonProjectID) {
		String url = String.format("%s/api/v1/search", katalonServerUrl);
		String authHeader = createAuthorizationHeader(katalonEmail, katalonPassword);
		// The ID is placed inside a JSON string literal without escaping, so it must not contain
		// quotes or backslashes or the payload stops being valid JSON.
		String jsonPayload = String.format(
				"{" + "\"type\": \"TestProject\"," + "\"conditions\": ["
						+ "{\"key\": \"Project.id\",\"operator\": \"=\",\"value\": \"%s\"}" + "],"
						+ "\"pagination\": {\"page\": 0,\"size\": 30,\"sorts\": [\"name,asc\"]}" + "}",
				katalonProjectID);

		try (CloseableHttpClient client = HttpClients.createDefault()) {
			HttpPost request = new HttpPost(url);
			request.setHeader("Accept", CONTENT_TYPE_JSON);
			request.setHeader("Content-Type", CONTENT_TYPE_JSON);
			request.setHeader("Authorization", authHeader);
			// Unlike the login request, no charset is passed here, so the library's default
			// charset encodes the payload.
			request.setEntity(new StringEntity(jsonPayload));

			try (CloseableHttpResponse response = client.execute(request)) {
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode != SUCCESS_STATUS_CODE) {
					throw new RuntimeException("Search Project ID failed with status code: " + statusCode);
				}

				String responseContent = EntityUtils.toString(response.getEntity());
				System.out.println("Search completed successfully.");
				System.out.println("Response: " + responseContent);

				return responseContent; // Return the response content
			}
		} catch (IOException e) {
			System.out.println("Error sending search request: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Splits the path at its last '/': "/tmp/out/proj.zip" gives folderPath "/tmp/out" and
	 * fileName "proj.zip". The path must contain a '/', because an index of -1 makes substring(0,
	 * -1) throw; backslash separators are not split.
	 */
	private static String buildUpdateScriptRepoUrl(String katalonServerUrl, String katalonScriptRepositoryID,
			String currentDateTimeForBatch, String projectFilePath, String uploadedPath)
			throws UnsupportedEncodingException {
		int lastSlashIndex = projectFilePath.lastIndexOf("/"); // index of the last slash
		String folderPath = projectFilePath.substring(0, lastSlashIndex); // everything before it
		String fileName = projectFilePath.substring(lastSlashIndex + 1); // everything after

		String encodedFolderPath = URLEncoder.encode(folderPath, StandardCharsets.UTF_8.toString());
		String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString());
		String encodedBatch = URLEncoder.encode(currentDateTimeForBatch, StandardCharsets.UTF_8.toString());

		// Folder, file name and batch are form-encoded, but the repository ID and uploadedPath go
		// in as given and must already be URL-safe. In the format string %% produces a single %,
		// so the fixed query tail keeps its encoded slashes.
		return String.format(
				"%s/api/v1/test-projects/%s/update-script-repo?batch=%s&folderPath=%s&fileName=%s&uploadedPath=%s"
						+ "&X-Amz-Date=20241021T082516Z&X-Amz-SignedHeaders=host&X-Amz-Expires=3600"
						+ "&X-Amz-Credential=YOUR_AWS_ACCESS_KEY_ID%%2F20241021%%2Fus-east-1%%2Fs3%%2Faws4_request"
						+ "&X-Amz-Signature=YOUR_AWS_SIGNATURE",
				katalonServerUrl, katalonScriptRepositoryID, encodedBatch, encodedFolderPath, encodedFileName,
				uploadedPath);
	}

	/**
	 * Uses the same last-slash split and encoding as buildUpdateScriptRepoUrl and adds the encoded
	 * name and description; projectId and uploadedPath are inserted unencoded.
	 */
	private static String buildCreateScriptRepoUrl(String katalonServerUrl, String katalonScriptName,
			String katalonScriptDescription, String katalonProjectID, String currentDateTimeForBatch, String filePath,
			String uploadedPath) throws UnsupportedEncodingException {
		int lastSlashIndex = filePath.lastIndexOf("/"); // index of the last slash
		String folderPath = filePath.substring(0, lastSlashIndex); // everything before it
		String fileName = filePath.substring(lastSlashIndex + 1); // everything after

		String encodedScriptName = URLEncoder.encode(katalonScriptName, StandardCharsets.UTF_8.toString());
		String encodedScriptDescription = URLEncoder.encode(katalonScriptDescription, StandardCharsets.UTF_8.toString());
		String encodedFolderPath = URLEncoder.encode(folderPath, StandardCharsets.UTF_8.toString());
		String encodedFileName = URLEncoder.encode(fileName, StandardCharsets.UTF_8.toString());
		String encodedBatch = URLEncoder.encode(currentDateTimeForBatch, StandardCharsets.UTF_8.toString());

		return String.format(
				"%s/api/v1/test-projects/upload-script-repo?name=%s&description=%s&projectId=%s&batch=%s&folderPath=%s&fileName=%s&uploadedPath=%s",
				katalonServerUrl, encodedScriptName, encodedScriptDescription, katalonProjectID, encodedBatch,
				encodedFolderPath, encodedFileName, uploadedPath);
	}
}
