package com.weltavia.livelink.notifications;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out notification ids, unique within the process. They start at 1, since a foreground
 * service cannot use the id 0.
 */
public class NotificationID {

    private static final AtomicInteger sLastId = new AtomicInteger(0);

    public static int getID() {
        return sLastId.incrementAndGet();
    }
}
