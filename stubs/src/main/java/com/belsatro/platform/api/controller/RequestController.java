// Stand-in for the host platform: sends a plug-in's request with the JVM's proxy settings.
package com.belsatro.platform.api.controller;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

public class RequestController {
	private final CloseableHttpClient client = HttpClients.createSystem();

	/** The body is read before the connection goes back to the pool, so the caller may read it later. */
	public HttpResponse sendWithProxy(HttpUriRequest request) throws IOException {
		try (CloseableHttpResponse response = client.execute(request)) {
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		}
	}
}
