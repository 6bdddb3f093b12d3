/*
 * Static checks that reject a blank agent token, an unparsable URL or a non-numeric session
 * timeout by throwing ValidationException.
 */
package com.belsatro.plugin.sealights;

import com.belsatro.plugin.restclient.ValidationException;

import java.net.URI;

public class SealightsHelper {

	public static void checkAgentTokenIsValid(String agentToken) throws ValidationException {
		// Blank or whitespace-only tokens fail.
		if (agentToken.trim().equals(""))
			throw new ValidationException("Agent Token is required");
	}

	public static void checkUrlIsValid(String url) throws ValidationException {
		try {
			// Both steps must succeed, so a relative value such as "a/b" fails because toURL needs
			// an absolute URI.
			new URI(url).toURL();
		} catch (Exception e) {
			throw new ValidationException("URL invalid");
		}
	}

	public static void checkSessionTimeoutIsValid(String sessionTimeout) throws ValidationException {
		try {
			Long.parseLong(sessionTimeout.trim());
		} catch (NumberFormatException e) {
			throw new ValidationException("Session Timeout invalid");
		}
	}
}
