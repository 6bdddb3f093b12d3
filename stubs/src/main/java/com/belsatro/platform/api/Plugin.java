// Stand-in for the host platform: the plug-in that the host hands to its activation listeners.
package com.belsatro.platform.api;

public interface Plugin {
	String getPluginId();
}
