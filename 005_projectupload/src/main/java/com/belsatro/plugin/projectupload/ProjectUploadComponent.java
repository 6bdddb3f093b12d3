/*
 * Resolves the project-upload plug-in's preference store for the project current at call time,
 * keyed by that project's id and the plug-in id; nothing is cached, so a project switch is
 * followed.
 */
package com.belsatro.plugin.projectupload;

import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.service.ApplicationManager;

/**
 * Gives this plug-in's settings in the current project.
 */
public interface ProjectUploadComponent {

    default PluginPreference getPluginStore() throws ResourceException {
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        return applicationManager.getPreferenceManager().getPluginPreference(
                applicationManager.getProjectManager().getCurrentProject().getId(), ProjectUploadConstants.PLUGIN_ID);
    }
}
