package com.mellazo.qsas.s3rawy;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each one is new, so PendingIntents whose intents differ only
 * in extras don't collapse into one.
 */
public class RequestIds {
    private static final AtomicInteger lastId = new AtomicInteger();

    public static int next() {
        return lastId.incrementAndGet();
    }
}
