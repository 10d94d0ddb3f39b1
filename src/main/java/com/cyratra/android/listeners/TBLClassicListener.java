package com.cyratra.android.listeners;

/**
 * Listener a classic unit holds for its events.
 */
public interface TBLClassicListener {
}
