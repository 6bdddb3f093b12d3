// Stand-in for the host platform: the entry to its controllers, open project, UI services and
// plug-in settings. The start and the tests set the project and the command line through it.
package com.belsatro.platform.api.service;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import com.belsatro.platform.api.controller.ExecutionController;
import com.belsatro.platform.api.controller.FolderController;
import com.belsatro.platform.api.controller.ReportController;
import com.belsatro.platform.api.controller.RequestController;
import com.belsatro.platform.api.exception.ResourceException;
import com.belsatro.platform.api.model.ProjectEntity;
import com.belsatro.platform.api.preference.PluginPreference;
import com.belsatro.platform.api.ui.DialogActionService;
import com.belsatro.platform.api.ui.UISynchronizeService;

public class ApplicationManager {
	private static final ApplicationManager INSTANCE = new ApplicationManager();

	private final ControllerManager controllerManager = new ControllerManager();
	private final ProjectManager projectManager = new ProjectManager();
	private final UIServiceManager uiServiceManager = new UIServiceManager();
	private final PreferenceManager preferenceManager = new PreferenceManager();

	public static ApplicationManager getInstance() {
		return INSTANCE;
	}

	public ControllerManager getControllerManager() {
		return controllerManager;
	}

	public ProjectManager getProjectManager() {
		return projectManager;
	}

	public UIServiceManager getUIServiceManager() {
		return uiServiceManager;
	}

	public PreferenceManager getPreferenceManager() {
		return preferenceManager;
	}

	/**
	 * Records the host's command line where the real launcher keeps it, so that
	 * Platform.getCommandLineArgs() answers it.
	 */
	public static void setCommandLineArgs(String... args) throws ReflectiveOperationException {
		Field allArgs = Class.forName("org.eclipse.equinox.internal.app.CommandLineArgs").getDeclaredField("allArgs");
		allArgs.setAccessible(true);
		allArgs.set(null, args);
	}

	public static class ControllerManager {
		private final Map<Class<?>, Object> controllers = new HashMap<>(Map.of(
				ExecutionController.class, new ExecutionController(),
				RequestController.class, new RequestController(),
				FolderController.class, new FolderController(),
				ReportController.class, new ReportController()));

		public <T> T getController(Class<T> type) {
			return type.cast(controllers.get(type));
		}
	}

	public static class ProjectManager {
		private ProjectEntity currentProject;

		public ProjectEntity getCurrentProject() {
			return currentProject;
		}

		public void setCurrentProject(ProjectEntity currentProject) {
			this.currentProject = currentProject;
		}
	}

	public static class UIServiceManager {
		private final Map<Class<?>, Object> services = new HashMap<>(Map.of(
				DialogActionService.class, new DialogActionService(),
				UISynchronizeService.class, new UISynchronizeService()));

		public <T> T getService(Class<T> type) {
			return type.cast(services.get(type));
		}
	}

	public static class PreferenceManager {
		private final Map<String, PluginPreference> preferences = new HashMap<>();

		/** One store per project and plug-in, in the file settings/<plugin id>.properties of the project. */
		public PluginPreference getPluginPreference(String projectId, String pluginId) throws ResourceException {
			File file = new File(new File(projectId).getParentFile(), "settings/" + pluginId + ".properties");
			PluginPreference preference = preferences.get(file.getPath());
			if (preference == null) {
				preference = new PluginPreference(file);
				preferences.put(file.getPath(), preference);
			}
			return preference;
		}
	}
}
