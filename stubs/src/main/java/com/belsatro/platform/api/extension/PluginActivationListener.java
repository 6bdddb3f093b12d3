// Stand-in for the host platform: called when the host activates and deactivates a plug-in.
package com.belsatro.platform.api.extension;

import com.belsatro.platform.api.Plugin;

public interface PluginActivationListener {
	void afterActivation(Plugin plugin);

	default void beforeDeactivation(Plugin plugin) {
	}
}
