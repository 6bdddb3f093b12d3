// Stand-in for the host platform: holds the plug-ins' event handlers and hands each posted event to them.
package com.belsatro.platform.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.osgi.service.event.Event;

public class EventListener {
	public static final String TEST_SUITE_STARTED = "KATALON_EXECUTION/TEST_SUITE_STARTED";
	public static final String TEST_SUITE_FINISHED = "KATALON_EXECUTION/TEST_SUITE_FINISHED";
	public static final String TEST_SUITE_COLLECTION_STARTED = "KATALON_EXECUTION/TEST_SUITE_COLLECTION_STARTED";
	public static final String TEST_SUITE_COLLECTION_FINISHED = "KATALON_EXECUTION/TEST_SUITE_COLLECTION_FINISHED";

	private final List<Consumer<Event>> handlers = new ArrayList<>();

	@SuppressWarnings("unchecked")
	public <T> void on(Class<T> eventClass, Consumer<T> handler) {
		handlers.add((Consumer<Event>) handler);
	}

	/** Hands the event to every handler, in the order they were registered. */
	public void post(String topic, ExecutionEvent data) {
		Event event = new Event(topic, Map.of("org.eclipse.e4.data", data));
		handlers.forEach(handler -> handler.accept(event));
	}
}
