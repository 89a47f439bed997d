/*
 * Checks the semaphore's metric after a mix of acquires and a refusal, and that only acquired
 * locks return a permit.
 */
package com.jalrenor.commons.multitenantinfra.ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class MetricSemaphoreTest {

    @Test
    void metricsAfterAcquiringToTheLimitAndOneRefusal() {
        MetricSemaphore semaphore = new MetricSemaphore(2);
        semaphore.tryAcquire();
        // Taken and given back at once, so the next acquire gets it again and the fourth, with
        // both permits held, is refused.
        semaphore.tryAcquire().release();
        semaphore.tryAcquire();
        assertFalse(semaphore.tryAcquire().isAcquired());

        assertEquals(new MetricSemaphore.Metric(2, 0, 2, 2, 1), semaphore.getMetric());
    }

    @Test
    void releaseReturnsOnePermitPerAcquiredLockOnly() {
        MetricSemaphore semaphore = new MetricSemaphore(1);
        MetricSemaphore.Lock lock = semaphore.tryAcquire();
        MetricSemaphore.Lock refused = semaphore.tryAcquire();
        lock.release();
        // A second release of the same lock returns nothing: available stays 1, not 2.
        lock.release();
        assertEquals(1, semaphore.getMetric().available());

        semaphore.tryAcquire();
        // A refused lock holds no permit, so releasing it leaves available at 0.
        refused.release();
        assertEquals(0, semaphore.getMetric().available());
    }
}
