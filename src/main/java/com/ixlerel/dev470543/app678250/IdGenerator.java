/*
 * Hands out increasing ints, starting at 1, from a process-wide AtomicInteger, so two callers on
 * different threads never get the same value.
 */
package com.ixlerel.dev470543.app678250;

import java.util.concurrent.atomic.AtomicInteger;

public final class IdGenerator {

    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /** A number not handed out before in this process, e.g. for a PendingIntent request code. */
    public static int next() {
        return lastId.incrementAndGet();
    }
}
