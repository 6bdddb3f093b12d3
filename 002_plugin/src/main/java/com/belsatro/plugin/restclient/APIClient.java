/*
 * Sends JSON requests over HTTP and turns each reply into a json-simple value. sendRequest drives
 * every call: getRequestBuilder adds a UTF-8 JSON body for body-carrying methods,
 * getHttpUriRequest sets the JSON content type and a bearer token from agentToken, and the
 * platform RequestController's sendWithProxy sends the request. Only a 200 or 201 status is
 * accepted; the reply text is then parsed, and a blank body becomes an empty JSONObject. The GET,
 * POST and DELETE helpers only fix the method name.
 */
package com.belsatro.plugin.restclient;

import com.belsatro.platform.api.controller.RequestController;
import com.belsatro.platform.api.service.ApplicationManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class APIClient {

	/**
	 * Read each time a request is built, so changing it affects every later request of this
	 * client.
	 */
	private String agentToken;

	public String getAgentToken() {
		return agentToken;
	}

	public void setAgentToken(String agentToken) {
		this.agentToken = agentToken;
	}


	private String labId;

	private String testStage;

	private String buildSessionId;

	private Long sessionTimeout;



	public String getLabId() {
		return labId;
	}

	public void setLabId(String labId) {
		this.labId = labId;
	}
	public String getTestStage() {
		return testStage;
	}

	public void setTestStage(String testStage) {
		this.testStage = testStage;
	}



	public String getBuildSessionId() {
		return buildSessionId;
	}

	public void setBuildSessionId(String buildSessionId) {
		this.buildSessionId = buildSessionId;
	}

	public Long getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(Long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public Object sendGet(String url) throws IOException, URISyntaxException, GeneralSecurityException, APIException {
		return sendRequest("GET", url, null);
	}

	public Object sendPost(String url, Map<String, Object> data)
			throws IOException, URISyntaxException, GeneralSecurityException, APIException {
		return sendRequest("POST", url, data);
	}

	public Object sendDelete(String url) throws IOException, URISyntaxException, GeneralSecurityException, APIException {
		return sendRequest("DELETE", url, null);
	}

	/**
	 * Same as sendPost, but the body is a list, which toJSONString writes as a JSON array.
	 */
	public Object sendTestEvent(String url, List<Map<String, Object>> data)
			throws IOException, URISyntaxException, GeneralSecurityException, APIException {
		return sendRequest("POST", url, data);
	}

	public Object getExcludeTest(String url) throws IOException, URISyntaxException, GeneralSecurityException, APIException {
		return sendRequest("GET", url, null);
	}

	public Object sendRequest(String method, String url, Object data)
			throws IOException, URISyntaxException, GeneralSecurityException, APIException {
		RequestBuilder requestBuilder = getRequestBuilder(method, url, data);
		HttpUriRequest request = getHttpUriRequest(requestBuilder);

		RequestController requestController = ApplicationManager.getInstance().getControllerManager()
				.getController(RequestController.class);

		HttpResponse response = requestController.sendWithProxy(request);

		StatusLine statusLine = response.getStatusLine();
		int statusCode = statusLine.getStatusCode();
		// Any other status, including other 2xx codes such as 204, throws APIException before the
		// body is read; for example a 404 with reason Not Found gives a message ending in 404 (Not
		// Found).
		if (!(statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED)) {
			String reason = statusLine.getReasonPhrase();
			throw new APIException(
					MessageFormat.format("Sealights API return HTTP code {0} ({1})", statusCode, reason));
		}

		InputStream inputStream = response.getEntity().getContent();
		StringBuilder textContent = getTextContent(inputStream);
		Object result;
		// A body that is empty or only whitespace becomes an empty JSONObject instead of being
		// parsed, so callers that cast the result to JSONObject still get an object.
		if (StringUtils.isNotBlank(textContent.toString())) {
			result = JSONValue.parse(textContent.toString());
		} else {
			result = new JSONObject();
		}
		return result;
	}

	/**
	 * Reads the stream line by line and appends the platform line separator after each line,
	 * including the last, so line breaks are normalised; a null stream gives an empty builder.
	 */
	private StringBuilder getTextContent(InputStream inputStream) throws IOException {
		StringBuilder textContent = new StringBuilder();
		if (inputStream != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)); // Set the encoding to UTF-8

			String lineSeparator = System.getProperty("line.separator");
			String line;
			while ((line = reader.readLine()) != null) {
				textContent.append(line).append(lineSeparator);
			}

			reader.close();
		}
		return textContent;
	}

	private HttpUriRequest getHttpUriRequest(RequestBuilder requestBuilder) {
		HttpUriRequest request = requestBuilder.build();
		request.setHeader("Content-Type", "application/json");
		request.setHeader("Authorization", "Bearer " + agentToken);
		return request;
	}

	private RequestBuilder getRequestBuilder(String method, String url, Object data) {
		// The body check below compares the method name case-sensitively, so "post" would be sent
		// without a body.
		RequestBuilder requestBuilder = RequestBuilder.create(method).setUri(url);
		// Only POST, PUT and PATCH requests carry a JSON body
		boolean isMethodHasBody = method.equals("POST") || method.equals("PUT") || method.equals("PATCH");
		// A body-carrying method with null data, or a GET with data, sends no entity; for example
		// sendRequest("GET", url, map) drops the map.
		if (isMethodHasBody && data != null) {
			byte[] requestBody = JSONValue.toJSONString(data).getBytes(StandardCharsets.UTF_8); // Set the encoding to UTF-8
			ByteArrayEntity entity = new ByteArrayEntity(requestBody);
			// A fixed-length entity, so the length sent is the UTF-8 byte count, not the character
			// count.
			entity.setChunked(false);
			requestBuilder.setEntity(entity);
		}
		return requestBuilder;
	}
}
