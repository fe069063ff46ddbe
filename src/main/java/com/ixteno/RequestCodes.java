package com.ixteno;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for pending intents, a new one on each call so that no pending intent replaces
 * another.
 */
final class RequestCodes {
    /**
     * The first code handed out is 101. The atomic increment keeps codes distinct across threads.
     */
    private static final AtomicInteger last = new AtomicInteger(100);

    static int next() {
        return last.incrementAndGet();
    }
}
