/*
 * Hands the host the fixed display name, page id and page class it needs to list and create the
 * Redmine page among the plug-ins' preference pages.
 */
package com.belsatro.plugin.redmine;

import com.belsatro.platform.api.extension.PluginPreferencePage;

import org.eclipse.jface.preference.PreferencePage;

/**
 * Registers the Redmine preference page with the platform.
 */
public class RedminePluginPreferencePage implements PluginPreferencePage {

	@Override
	public String getName() {
		return "Redmine";
	}

	@Override
	public String getPageId() {
		return "com.belsatro.plugin.redmine.RedminePluginPreferencePage";
	}

	@Override
	public Class<? extends PreferencePage> getPreferencePageClass() {
		return RedminePreferencePage.class;
	}
}
