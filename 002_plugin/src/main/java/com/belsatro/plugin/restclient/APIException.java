/*
 * Checked exception APIClient throws for a reply status other than 200 or 201.
 */
package com.belsatro.plugin.restclient;

public class APIException extends Exception {
	public APIException(String message) {
		super(message);
	}
}
