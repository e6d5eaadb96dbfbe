package com.NorreVio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unique ids for notifications and PendingIntent request codes within this process.
 */
final class NotificationIds {
    private static final AtomicInteger lastId = new AtomicInteger(1000);

    private NotificationIds() {
    }

    static int nextId() {
        return lastId.incrementAndGet();
    }
}
