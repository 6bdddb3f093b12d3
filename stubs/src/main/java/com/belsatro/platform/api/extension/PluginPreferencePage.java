// Stand-in for the host platform: a plug-in's page in the host's preference dialog.
package com.belsatro.platform.api.extension;

import org.eclipse.jface.preference.PreferencePage;

public interface PluginPreferencePage {
	String getName();

	String getPageId();

	Class<? extends PreferencePage> getPreferencePageClass();
}
