package com.mivorio.dev936288.app1073611;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, for PendingIntents. */
public class UniqueIds {
    private static final AtomicInteger last = new AtomicInteger();

    public static int next() {
        return last.incrementAndGet();
    }
}
