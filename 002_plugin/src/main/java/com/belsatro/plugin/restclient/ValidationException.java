/*
 * Checked exception carrying only a caller-supplied message.
 */
package com.belsatro.plugin.restclient;

public class ValidationException extends Exception{
	public ValidationException(String message){
		super(message);
	}
}
