/*
 * No-op callbacks for card reader events; subclasses override only what they need.
 */
package com.welrinix.ifterminal;

public class SwipeListener {
	public void onReadingCard() {	}
	public void onSwipe(TrackData swipeData) {	}
	public void onStateChanged(UnimagSwipeManager.ConnectionState state) {	}
	public void onError() { }
	public void onTimeout() { }
	public void onUnsupportedHandset() { }
}
