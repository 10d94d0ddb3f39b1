/*
 * Holds the policy names that TBLClassicFetchManager compares against and turns the numeric form
 * into one of them; for example 1 gives "serial" while 0 or 2 give "parallel".
 */
package com.cyratra.android;

/**
 * Names of the fetch-queue policies of {@link TBLClassicFetchManager}.
 */
public class FetchPolicy {
    /** Every unit fetches as soon as it asks. */
    public static final String PARALLEL = "parallel";
    /** One unit fetches at a time, in the order asked. */
    public static final String SERIAL = "serial";

    /**
     * Converts the numeric form of the policy: 1 is serial, anything else parallel.
     */
    public static String covertFetchPolicy(int fetchPolicy) {
        return fetchPolicy == 1 ? SERIAL : PARALLEL;
    }
}
