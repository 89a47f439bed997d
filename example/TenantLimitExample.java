/*
 * Registers one tenant in etcd and shows its concurrency limit at work. It writes the tenant's
 * three shared system keys and the limit under "example.cell1.tenants.<id>.system.", which is the
 * prefix the registry watches. It then polls the provider until a permit can be taken, which
 * proves the limit has arrived. Next it submits limit + 1 blocking tasks through a
 * TenantLimitExecutor, so the extra one is refused. Finally it unblocks the tasks, waits for the
 * pool and prints the provider's metrics.
 */
import com.jalrenor.commons.multitenantinfra.ratelimit.MetricSemaphore;
import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitExecutor;
import com.jalrenor.commons.multitenantinfra.ratelimit.TenantLimitProvider;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Writes a tenant and its concurrency limit into etcd, waits for the limit to reach the provider,
 * then submits one task more than the limit. Arguments: tenant id, limit.
 */
public class TenantLimitExample {
    public static void main(String[] args) throws Exception {
        String tenantId = args[0];
        int limit = Integer.parseInt(args[1]);
        try (Client client = Client.builder().endpoints(System.getenv().getOrDefault("ETCD_ENDPOINT", "http://127.0.0.1:2379")).build()) {
            // Key prefix "example" and cell "cell1" must match the keys written below, or the
            // watch never sees the limit; no mandatory keys are required, and requests wait up to
            // 5 seconds.
            TenantRegistryService registry = new TenantRegistryService(client, "example", "cell1", Set.of(), 5);
            // With a default of 0, no task runs until the tenant's limit comes from etcd.
            TenantLimitProvider provider = new TenantLimitProvider("example", "limits.concurrency", 0, registry);
            String system = "example.cell1.tenants." + tenantId + ".system.";
            put(client, system + "shared.jfrogUrl", "https://" + tenantId + ".example.com");
            put(client, system + "shared.security.masterKey", "master-" + tenantId);
            put(client, system + "shared.security.joinKey", "join-" + tenantId);
            put(client, system + "limits.concurrency", String.valueOf(limit));
            MetricSemaphore.Lock probe;
            // While the limit is still the default 0, every acquire is refused; the first acquired
            // lock shows the etcd value reached the provider through the registry's watch.
            while (!(probe = provider.tryAcquire(tenantId)).isAcquired()) {
                Thread.sleep(20);
            }
            // Gives the probe's permit back, so all limit permits are free for the tasks.
            probe.release();

            // One thread more than the limit, so the pool has room for every task and only the
            // limiter can refuse one.
            ExecutorService pool = Executors.newFixedThreadPool(limit + 1);
            // Refusals go to the printing consumer; the supplier returns false, so the limiter is
            // never skipped.
            TenantLimitExecutor executor = new TenantLimitExecutor(provider, pool, tenantId,
                    e -> System.out.println("exception consumer got: " + e), () -> false);
            CompletableFuture<Void> finish = new CompletableFuture<>();
            for (int i = 1; i <= limit + 1; i++) {
                int task = i;
                executor.execute(() -> {
                    System.out.println("task " + task + " ran");
                    // Each task holds its permit until every task has been submitted; with limit
                    // 3, tasks 1 to 3 print and task 4 is refused.
                    finish.join();
                });
            }
            finish.complete(null);
            pool.shutdown();
            pool.awaitTermination(10, TimeUnit.SECONDS);
            System.out.println("metrics: " + provider.getMetrics());
        }
    }

    private static void put(Client client, String key, String value) throws Exception {
        // Blocks until etcd acknowledges the put.
        client.getKVClient().put(ByteSequence.from(key, StandardCharsets.UTF_8), ByteSequence.from(value, StandardCharsets.UTF_8)).get();
    }
}
