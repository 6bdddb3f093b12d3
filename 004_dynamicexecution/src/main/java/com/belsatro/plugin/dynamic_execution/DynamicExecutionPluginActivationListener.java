/*
 * Implements the platform's plugin activation listener with empty callbacks, so activating or
 * deactivating a plugin triggers nothing here.
 */
package com.belsatro.plugin.dynamic_execution;

import com.belsatro.platform.api.Plugin;
import com.belsatro.platform.api.extension.PluginActivationListener;

public class DynamicExecutionPluginActivationListener implements PluginActivationListener {

	@Override
	public void afterActivation(Plugin plugin) {

	}

	/**
	 * The plugin argument is ignored, like in afterActivation.
	 */
	@Override
	public void beforeDeactivation(Plugin plugin) {

	}
}
