/*
 * Hands out permits from a counting semaphore without blocking and records usage figures: the
 * highest number of permits held at once and how many attempts failed. tryAcquire returns a Lock
 * handle that gives its permit back at most once, and getMetric reads a snapshot of current and
 * recorded figures.
 */
package com.jalrenor.commons.multitenantinfra.ratelimit;

import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Getter;

public class MetricSemaphore {

    private final int permits;
    private final Semaphore semaphore;
    private final AtomicInteger maxUsed = new AtomicInteger(0);
    private final AtomicLong rejectedCount = new AtomicLong(0);

    public MetricSemaphore(int permits) {
        semaphore = new Semaphore(permits);
        this.permits = permits;
    }

    public Lock tryAcquire() {
        boolean acquired = semaphore.tryAcquire();

        if (acquired) {
            // Permits in use just after this acquire, e.g. 5 permits with 2 left gives 3; the
            // accumulator keeps the larger of that and the previous peak.
            updateMaxUsed(permits - semaphore.availablePermits());
        } else {
            rejectedCount.incrementAndGet();
        }

        // A failed attempt is built as already released, so calling release on it returns nothing.
        return new Lock(this::release, acquired, !acquired);
    }

    private void updateMaxUsed(int used) {
        maxUsed.accumulateAndGet(used, Math::max);
    }

    private void release() {
        semaphore.release();
    }

    public Metric getMetric() {
        int available = semaphore.availablePermits();
        // With 5 permits and 4 available this reports 1 in use.
        int used = permits - available;
        return new Metric(permits, available, used, maxUsed.get(), rejectedCount.get());
    }

    public static class Lock {
        private final Runnable release;
        @Getter
        private final boolean acquired;
        /**
         * Set once the permit is returned, so repeated release calls cannot add extra permits to
         * the semaphore.
         */
        private boolean released;

        public Lock(Runnable release, boolean acquired, boolean released) {
            this.release = release;
            this.acquired = acquired;
            this.released = released;
        }

        public void release() {
            if (acquired && !released) {
                release.run();
                released = true;
            }
        }
    }

    public record Metric(int totalAllowed, int available, int used, int maxUsed, long rejectedCount) {
    }
}
