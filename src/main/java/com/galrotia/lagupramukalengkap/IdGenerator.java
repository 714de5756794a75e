/*
 * Keeps one atomic counter for the process, so ids start at 1001 and, across threads, repeat only
 * if the int wraps.
 */
package com.galrotia.lagupramukalengkap;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out ids that are unique in the process, for notifications and pending intents.
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private IdGenerator() {
    }

    public static int next() {
        return lastId.incrementAndGet();
    }
}
