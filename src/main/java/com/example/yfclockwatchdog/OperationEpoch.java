/*
 * Token counter: callers keep the value from current(), and invalidate() increments it so every
 * earlier token fails isCurrent().
 */
package com.example.yfclockwatchdog;

import java.util.concurrent.atomic.AtomicLong;

final class OperationEpoch {

    private final AtomicLong value = new AtomicLong(1L);

    long current() {
        return value.get();
    }

    void invalidate() {
        value.incrementAndGet();
    }

    boolean isCurrent(long token) {
        return token == value.get();
    }
}
