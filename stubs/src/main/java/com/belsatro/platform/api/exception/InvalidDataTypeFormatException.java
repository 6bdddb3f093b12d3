// Stand-in for the host platform: declared so that the callers' throws clauses compile.
package com.belsatro.platform.api.exception;

public class InvalidDataTypeFormatException extends ResourceException {
	public InvalidDataTypeFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
