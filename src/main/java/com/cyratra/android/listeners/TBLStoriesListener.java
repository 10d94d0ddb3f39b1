package com.cyratra.android.listeners;

/**
 * Listener a stories unit holds; the page hands it on to the stories unit's classic unit.
 */
public interface TBLStoriesListener extends TBLClassicListener {
}
