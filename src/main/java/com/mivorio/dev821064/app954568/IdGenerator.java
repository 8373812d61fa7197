package com.mivorio.dev821064.app954568;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A fresh number on every call, so PendingIntents that differ only in their extras get their own
 * request codes.
 */
public final class IdGenerator {
    private static final AtomicInteger last = new AtomicInteger();

    private IdGenerator() {
    }

    public static int next() {
        return last.incrementAndGet();
    }
}
