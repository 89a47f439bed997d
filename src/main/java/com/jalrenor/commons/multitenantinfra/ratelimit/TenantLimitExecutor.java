/*
 * Runs tasks on a shared ExecutorService while capping how many run at once for one tenant. A
 * permit is taken from TenantLimitProvider before a task is submitted and returned when the task
 * ends. When skipLimiter reports true, the limit is bypassed. Rejections and submission failures
 * go to exceptionConsumer instead of being thrown to the caller.
 */
package com.jalrenor.commons.multitenantinfra.ratelimit;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.NonNull;

public class TenantLimitExecutor implements Executor {

    private final String tenantId;
    private final ExecutorService executorService;
    private final TenantLimitProvider provider;
    private final Supplier<Boolean> skipLimiter;
    private final Consumer<Exception> exceptionConsumer;

    public TenantLimitExecutor(TenantLimitProvider provider, ExecutorService executorService, String tenantId,
                               Consumer<Exception> exceptionConsumer, Supplier<Boolean> skipLimiter) {
        this.provider = provider;
        this.executorService = executorService;
        this.tenantId = tenantId;
        this.exceptionConsumer = exceptionConsumer;
        this.skipLimiter = skipLimiter;
    }

    @Override
    public void execute(@NonNull Runnable command) {
        // Boolean.TRUE.equals treats a null from the supplier as false, so the limit still
        // applies.
        if (Boolean.TRUE.equals(skipLimiter.get())) {
            executorService.execute(command);
        } else {
            MetricSemaphore.Lock lock = provider.tryAcquire(tenantId);

            if (lock.isAcquired()) {
                try {
                    // The permit is held from submission until the task ends, so tasks waiting in
                    // the executor's queue also count against the limit.
                    executorService.execute(() -> run(command, lock));
                } catch (Exception e) {
                    // If the executor refuses the task, the wrapper never runs, so the permit must
                    // be returned here or it would stay taken.
                    lock.release();
                    exceptionConsumer.accept(e);
                }
            } else {
                exceptionConsumer.accept(new RejectedExecutionException("Limit Reached"));
            }
        }
    }

    private void run(Runnable command, MetricSemaphore.Lock lock) {
        try {
            command.run();
        } finally {
            lock.release();
        }
    }
}
