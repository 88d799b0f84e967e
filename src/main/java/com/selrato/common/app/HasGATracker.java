/*
 * A contract for a host that forwards screen views, events, custom dimensions and exceptions to an
 * analytics tracker, and keeps an opt-in flag through the two optInGA overloads.
 */
package com.selrato.common.app;

/**
 * An activity that sends analytics hits for the screens, dialogs and logs it hosts.
 */
public interface HasGATracker {
	void sendViewToTracker(String screenName);

	void sendEvent(String category, String action, String label, Long value);

	void setCustomDimensionForTraker(String key, int index, String value);

	boolean optInGA();

	void optInGA(boolean flag);

	void sendException(String message, Exception e, boolean isLocalError);
}
