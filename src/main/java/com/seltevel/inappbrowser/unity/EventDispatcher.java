package com.seltevel.inappbrowser.unity;

public class EventDispatcher {
	// Set by the host (Unity hands in a proxy of EventListener); null while nobody listens.
	public static EventListener event_listener;
}
