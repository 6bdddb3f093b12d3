/*
 * Both shortcuts go through the ApplicationManager singleton on every call and keep nothing. Their
 * results therefore follow whatever project and controllers the platform holds at that moment.
 */
package com.belsatro.plugin.redmine.util;

import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.service.ApplicationManager;

/**
 * Shortcuts to the platform's controllers and open project.
 */
public class PlatformUtil {

	public static <T> T getPlatformController(Class<T> controllerClass) {
		return ApplicationManager.getInstance().getControllerManager().getController(controllerClass);
	}

	public static ProjectEntity getCurrentProject() {
		return ApplicationManager.getInstance().getProjectManager().getCurrentProject();
	}
}
