/*
 * Registers the plugin's preference page by giving its display name, its id from SealightsContains
 * and the page class.
 */
package com.belsatro.plugin.sealights;

import com.belsatro.platform.api.extension.PluginPreferencePage;

import org.eclipse.jface.preference.PreferencePage;

public class SealightsPluginPreferencePage implements PluginPreferencePage {

	@Override
	public String getName() {
		return "Sealights";
	}

	@Override
	public String getPageId() {
		return SealightsContains.PREF_PAGE_ID;
	}

	@Override
	public Class<? extends PreferencePage> getPreferencePageClass() {
		return SealightsPreferencePage.class;
	}

}
