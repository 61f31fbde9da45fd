/*
 * reportEvent and trackEvent append alike, each under the class lock.
 */
package com.zalmeno.didikempot.offline;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the analytics service, which is not part of this program: it records the events it
 * is given, in order, and sends nothing anywhere.
 */
public final class Analytics {

	/** Each event as {category, action, label}. */
	static final List<String[]> events = new ArrayList<>();

	private Analytics() {
	}

	public static synchronized void reportEvent(String category, String action, String label) {
		events.add(new String[] {category, action, label});
	}

	public static synchronized void trackEvent(String category, String action, String label) {
		events.add(new String[] {category, action, label});
	}
}
