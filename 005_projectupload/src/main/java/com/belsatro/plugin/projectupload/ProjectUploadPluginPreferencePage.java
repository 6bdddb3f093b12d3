/*
 * Registers the plugin's preference page with the platform, supplying its displayed name, the page
 * id from ProjectUploadConstants and the ProjectUploadPreferencePage class to use for it.
 */
package com.belsatro.plugin.projectupload;

import com.belsatro.platform.api.extension.PluginPreferencePage;

import org.eclipse.jface.preference.PreferencePage;

public class ProjectUploadPluginPreferencePage implements PluginPreferencePage {

	public String getName() {
		return "Gitless Upload";
	}

	public String getPageId() {
		return ProjectUploadConstants.PREF_PAGE_ID;
	}

	public Class<? extends PreferencePage> getPreferencePageClass() {
		return ProjectUploadPreferencePage.class;
	}

}
