/*
 * Stand-in for the workbench's event broker, which needs the OSGi Event Admin: it hands each sent
 * event to the handlers of its topic on the caller's thread.
 */
package com.dortetra.chromium.example;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The event broker in the example workbench's context.
 */
class ExampleEventBroker implements IEventBroker {
	/**
	 * Handlers are kept per topic in subscription order, and topics match only by exact string
	 * equality, so a subscription to a wildcard topic receives nothing.
	 */
	private final Map<String, List<EventHandler>> handlers = new HashMap<>();

	@Override
	public boolean send(String topic, Object data) {
		// The payload goes under the DATA key of IEventBroker; Map.of rejects null values, so
		// sending null data throws NullPointerException.
		Event event = new Event(topic, Map.of(DATA, data));
		// A topic without subscribers is no error. A handler that subscribes to the same topic
		// during delivery changes the list being iterated and causes a
		// ConcurrentModificationException.
		for (EventHandler handler : handlers.getOrDefault(topic, List.of())) {
			handler.handleEvent(event);
		}
		return true;
	}

	@Override
	public boolean post(String topic, Object data) {
		// Only synchronous send is supported; post, filtered subscribe and unsubscribe all throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean subscribe(String topic, EventHandler eventHandler) {
		// Adding the same handler twice makes it receive each event twice; add on an ArrayList
		// always returns true.
		return handlers.computeIfAbsent(topic, t -> new ArrayList<>()).add(eventHandler);
	}

	@Override
	public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headers) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean unsubscribe(EventHandler eventHandler) {
		throw new UnsupportedOperationException();
	}
}
