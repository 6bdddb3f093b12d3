// Stand-in for the host platform: a button that a plug-in adds to the host's tool bar.
package com.belsatro.platform.api.extension;

public interface ToolItemDescription {
	String toolItemId();

	String name();

	String iconUrl();

	void handleEvent();

	boolean isItemEnabled();
}
