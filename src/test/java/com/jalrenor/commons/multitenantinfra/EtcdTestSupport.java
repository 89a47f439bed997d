/*
 * Shared etcd client and helpers for the integration tests. The helpers build keys in the
 * registry's layout, and put and delete keys, waiting up to 5 seconds for each. They also poll a
 * condition until it holds. CLIENT is one static client used by every test class. Tests keep apart
 * only through the unique key prefixes that newKeyPrefix returns.
 */
package com.jalrenor.commons.multitenantinfra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.options.DeleteOption;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The etcd that run-tests.sh starts, named by ETCD_ENDPOINT, and what the tests do with it.
 */
public abstract class EtcdTestSupport {
    public static final String CELL_ID = "cell1";
    public static final Client CLIENT = Client.builder()
            .endpoints(System.getenv().getOrDefault("ETCD_ENDPOINT", "http://127.0.0.1:2379")).build();

    /**
     * A key prefix of its own, so that a test sees no other test's keys.
     */
    public static String newKeyPrefix() {
        // The result is "test" followed by 32 hex digits, and contains no dot.
        return "test" + UUID.randomUUID().toString().replace("-", "");
    }

    public static String systemKey(String keyPrefix, String tenantId, String name) {
        // For example, systemKey("p", "t1", "limits.a") gives
        // "p.cell1.tenants.t1.system.limits.a".
        return keyPrefix + "." + CELL_ID + ".tenants." + tenantId + ".system." + name;
    }

    public static void put(String key, String value) throws Exception {
        // A put that etcd doesn't answer within 5 seconds throws, failing the calling test.
        CLIENT.getKVClient().put(bytes(key), bytes(value)).get(5, TimeUnit.SECONDS);
    }

    /**
     * Puts the keys that every tenant context must hold.
     */
    public static void putTenant(String keyPrefix, String tenantId) throws Exception {
        put(systemKey(keyPrefix, tenantId, "shared.jfrogUrl"), "https://" + tenantId + ".example.com");
        put(systemKey(keyPrefix, tenantId, "shared.security.masterKey"), "master-" + tenantId);
        put(systemKey(keyPrefix, tenantId, "shared.security.joinKey"), "join-" + tenantId);
    }

    public static void deletePrefix(String prefix) throws Exception {
        // Deletes every key that starts with the prefix; a trailing dot, as in "...tenants.t1.",
        // keeps "t10" out.
        CLIENT.getKVClient().delete(bytes(prefix), DeleteOption.builder().isPrefix(true).build()).get(5, TimeUnit.SECONDS);
    }

    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The condition is polled every 20 ms for up to 10 seconds; one that already holds returns
        // at once.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "condition not met within 10 s");
            Thread.sleep(20);
        }
    }

    private static ByteSequence bytes(String text) {
        return ByteSequence.from(text, StandardCharsets.UTF_8);
    }
}
