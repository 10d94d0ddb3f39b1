/*
 * Holds the fixed publisher name that TBLClassicUnit sends when the unit has no name of its own.
 */
package com.cyratra.android;

/**
 * The publisher a page's units fetch for.
 */
public class TBLPublisherInfo {
    private final String mPublisherName;

    public TBLPublisherInfo(String publisherName) {
        mPublisherName = publisherName;
    }

    public String getPublisherName() {
        return mPublisherName;
    }
}
