package com.jalrenor.commons.multitenantinfra.ratelimit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.commons.multitenantinfra.EtcdTestSupport;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.Set;

import org.junit.jupiter.api.Test;

class TenantLimitProviderTest extends EtcdTestSupport {
    private static final String LIMIT_KEY = "limits.concurrency";
    private final String keyPrefix = newKeyPrefix();
    /**
     * The default limit here is 1, which applies until the registry sets another.
     */
    private final TenantLimitProvider provider = new TenantLimitProvider("provider-test", LIMIT_KEY, 1,
            new TenantRegistryService(CLIENT, keyPrefix, CELL_ID, Set.of(), 5));

    /**
     * The limit the next acquire gets, read from the metrics of a permit taken and given back.
     */
    private int limitOf(String tenantId) {
        // tryAcquire creates the tenant's semaphore when none exists, so the metrics hold an entry
        // afterwards.
        provider.tryAcquire(tenantId).release();
        return provider.getMetrics().get(tenantId).totalAllowed();
    }

    @Test
    void limitsSetInCode() {
        assertEquals(1, limitOf("t1"));

        provider.setLimit("t1", 3);
        // setLimit drops the existing semaphore, and the next acquire builds one with the new
        // limit.
        assertFalse(provider.getMetrics().containsKey("t1"));
        assertEquals(3, limitOf("t1"));

        provider.resetLimit("t1");
        assertFalse(provider.getMetrics().containsKey("t1"));
        assertEquals(1, limitOf("t1"));
    }

    @Test
    void limitsFollowTheRegistry() throws Exception {
        putTenant(keyPrefix, "t1");
        put(systemKey(keyPrefix, "t1", LIMIT_KEY), "3");
        // The limit arrives through the watch on another thread, so it is awaited, not asserted at
        // once.
        await(() -> limitOf("t1") == 3);

        // Another key leaves the semaphore alone; a bad value, and deleting the limit key while the
        // tenant keeps other keys, leave the limit. Listeners run in the order of the events: once
        // t2's limit is in, all three were read.
        put(systemKey(keyPrefix, "t1", "other.key"), "x");
        put(systemKey(keyPrefix, "t1", LIMIT_KEY), "three");
        deletePrefix(systemKey(keyPrefix, "t1", LIMIT_KEY));
        putTenant(keyPrefix, "t2");
        put(systemKey(keyPrefix, "t2", LIMIT_KEY), "2");
        await(() -> limitOf("t2") == 2);
        assertTrue(provider.getMetrics().containsKey("t1"));
        assertEquals(3, limitOf("t1"));

        // With the trailing dot, only t1's keys go. With none left, the tenant counts as deleted
        // and falls back to the default 1.
        deletePrefix(keyPrefix + "." + CELL_ID + ".tenants.t1.");
        await(() -> limitOf("t1") == 1);
    }
}
