// Stand-in for the host platform: lets a plug-in register its handlers of the host's events.
package com.belsatro.platform.api.extension;

import com.belsatro.platform.api.event.EventListener;

public interface EventListenerInitializer {
	void registerListener(EventListener listener);
}
