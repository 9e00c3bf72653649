package com.renlenex.analytics;

/**
 * A span of time from when it is created until getDuration is asked.
 */
public class TimeInterval {
    private final long start = System.currentTimeMillis();

    public Long getDuration() {
        return System.currentTimeMillis() - start;
    }
}
