/*
 * Shared string constants: the plugin ID, the preference page ID that the preference page
 * registration returns, and preference keys.
 */
package com.belsatro.plugin.databuilder;

public interface DataBuilderConstants {

	String PLUGIN_ID = "com.belsatro.katalon-studio-databuilder-plugin";
	String PREF_PAGE_ID = "com.belsatro.plugin.databuilder.DataBuilderPluginPreferencePage";

	// Constants used for Preference Page
	String PREF_IS_INTEGRATION_ENABLED = "isProjectUploadEnabled";
	String PREF_REPOSITORY_NAME = "";
	String PREF_REPOSITORY_DESCRIPTION = "";

}
