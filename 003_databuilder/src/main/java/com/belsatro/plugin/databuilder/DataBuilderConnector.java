package com.belsatro.plugin.databuilder;

/**
 * Upload entry point for the plugin.
 */
public class DataBuilderConnector {

	/**
	 * Entry point for uploading the generated project to the Katalon account.
	 * Currently does nothing.
	 */
	public static void startUploadProcess() {
	}

}
