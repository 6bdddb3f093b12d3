// Stand-in for the host platform: thrown when a project resource can't be read or written.
package com.belsatro.platform.api.exception;

public class ResourceException extends Exception {
	public ResourceException(String message, Throwable cause) {
		super(message, cause);
	}
}
