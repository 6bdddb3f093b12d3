/*
 * Looks up this plug-in's preference store through the platform's preference manager. The store is
 * keyed by the current project's id and PLUGIN_ID, so it follows whichever project is current when
 * getPluginStore is called.
 */
package com.belsatro.plugin.redmine;

import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.service.ApplicationManager;
import com.belsatro.plugin.redmine.util.PlatformUtil;

/**
 * Gives this plug-in's settings in the current project.
 */
public interface RedmineComponent {
	String PLUGIN_ID = "com.belsatro.plugin.redmine";

	default PluginPreference getPluginStore() throws ResourceException {
		return ApplicationManager.getInstance().getPreferenceManager()
				.getPluginPreference(PlatformUtil.getCurrentProject().getId(), PLUGIN_ID);
	}
}
