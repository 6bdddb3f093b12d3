/*
 * Holds the plugin identifier, the preference page id that ProjectUploadPluginPreferencePage
 * returns, and preference key strings.
 */
package com.belsatro.plugin.projectupload;

public interface ProjectUploadConstants {

	String PLUGIN_ID = "com.belsatro.katalon-studio-projectupload-testops-plugin";
	
	String PREF_PAGE_ID = "com.belsatro.plugin.projectuplaod.ProjectUplaodPluginPreferenPage";

	String PREF_IS_INTEGRATION_ENABLED = "isProjectUploadEnabled";

	String PREF_REPOSITORY_NAME = "";
	
	String PREF_REPOSITORY_DESCRIPTION = "";
}
