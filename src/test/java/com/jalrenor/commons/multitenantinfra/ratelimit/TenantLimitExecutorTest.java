/*
 * Runs tasks through TenantLimitExecutor against a provider whose default limit is 2. Each test
 * instance uses its own key prefix, so no registry limit applies. The pool's 4 threads leave the
 * limiter as the only cap. Refusals are collected in exceptions rather than thrown, and ran counts
 * the tasks that started.
 */
package com.jalrenor.commons.multitenantinfra.ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.commons.multitenantinfra.EtcdTestSupport;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TenantLimitExecutorTest extends EtcdTestSupport {
    private final TenantLimitProvider provider = new TenantLimitProvider("executor-test", "limits.concurrency", 2,
            new TenantRegistryService(CLIENT, newKeyPrefix(), CELL_ID, Set.of(), 5));
    private final ExecutorService pool = Executors.newFixedThreadPool(4);
    private final List<Exception> exceptions = new CopyOnWriteArrayList<>();
    private final AtomicInteger ran = new AtomicInteger();

    @AfterEach
    void stopPool() {
        // Interrupts tasks still blocked on a latch; the blocking task restores the interrupt
        // flag.
        pool.shutdownNow();
    }

    private TenantLimitExecutor executor(String tenantId, boolean skipLimiter) {
        return new TenantLimitExecutor(provider, pool, tenantId, exceptions::add, () -> skipLimiter);
    }

    @Test
    void capsConcurrentTasksPerTenantAndReturnsPermits() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        Runnable blocking = () -> {
            ran.incrementAndGet();
            try {
                release.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        TenantLimitExecutor executor = executor("t1", false);
        // With limit 2, the first two tasks take t1's permits and block; the third is refused and
        // its RejectedExecutionException reaches the consumer.
        for (int i = 0; i < 3; i++) {
            executor.execute(blocking);
        }
        assertEquals(1, exceptions.size());
        assertInstanceOf(RejectedExecutionException.class, exceptions.get(0));
        // Another tenant has permits of its own.
        executor("t2", false).execute(blocking);
        assertEquals(1, exceptions.size());
        // Two t1 tasks plus one t2 task have started.
        await(() -> ran.get() == 3);

        release.countDown();
        // Both permits come back only once the released tasks finish, so the next t1 task can be
        // accepted.
        await(() -> provider.getMetrics().get("t1").available() == 2);
        executor.execute(ran::incrementAndGet);
        await(() -> ran.get() == 4);
        assertEquals(1, exceptions.size());
    }

    @Test
    void skippedLimiterRunsWithoutPermit() throws Exception {
        // A limit of 0 would refuse any task, so a run here shows the skipped limiter takes no
        // permit.
        provider.setLimit("t1", 0);
        executor("t1", true).execute(ran::incrementAndGet);
        await(() -> ran.get() == 1);
        assertTrue(exceptions.isEmpty());
    }

    @Test
    void refusedTaskHandsPermitBack() {
        // The shut-down pool refuses the task; the consumer gets the refusal and no permit stays
        // used.
        pool.shutdown();
        executor("t1", false).execute(ran::incrementAndGet);
        assertEquals(1, exceptions.size());
        assertInstanceOf(RejectedExecutionException.class, exceptions.get(0));
        assertEquals(0, provider.getMetrics().get("t1").used());
    }
}
