/*
 * Hands out rising request codes from one process-wide counter, so each new PendingIntent gets a
 * code of its own.
 */
package com.evronor.lautaru;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes for PendingIntents that must not match an earlier one for an equal intent. */
public final class RequestCodes {
    /** Starts above 0, the request code that PendingIntents get by default. */
    private static final AtomicInteger nextCode = new AtomicInteger(1);

    private RequestCodes() {
    }

    /** A new request code at each call. */
    public static int next() {
        // getAndIncrement is atomic, so two threads never get the same code; the first call
        // returns 1, the next 2.
        return nextCode.getAndIncrement();
    }
}
