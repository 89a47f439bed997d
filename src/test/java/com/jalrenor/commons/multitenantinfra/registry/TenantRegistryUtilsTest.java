/*
 * Checks TenantRegistryUtils against a live etcd under a fresh key prefix. One test covers reading
 * a tenant's system keys under a dot-separated search prefix. The other covers pulling tenant ids
 * out of registry keys.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.jalrenor.commons.multitenantinfra.EtcdTestSupport;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TenantRegistryUtilsTest extends EtcdTestSupport {
    private final String keyPrefix = newKeyPrefix();

    @Test
    void getKeyValuesReadsOnlyKeysUnderTheSearchPrefix() throws Exception {
        put(systemKey(keyPrefix, "t1", "limits.a"), "1");
        put(systemKey(keyPrefix, "t1", "limits.b.c"), "2");
        // "limitsx.y" begins with the characters "limits" but is not under "limits.", so the read
        // must leave it out; the keys come back relative to "system.".
        put(systemKey(keyPrefix, "t1", "limitsx.y"), "3");

        assertEquals(Map.of("limits.a", "1", "limits.b.c", "2"),
                TenantRegistryUtils.getKeyValues(CLIENT.getKVClient(), "limits", keyPrefix, CELL_ID, "t1", true, 5));
    }

    @Test
    void tenantIdsComeFromKeys() throws Exception {
        put(systemKey(keyPrefix, "t1", "a"), "1");
        put(systemKey(keyPrefix, "t1", "b"), "2");
        put(systemKey(keyPrefix, "t2", "a"), "3");
        // This key is outside "tenants.", so no tenant id can be taken from it.
        put(keyPrefix + "." + CELL_ID + ".other", "4");

        var keys = TenantRegistryUtils.getResponseWithTimeout(
                TenantRegistryUtils.getEtcdKeyValueFromClient(CLIENT.getKVClient(), keyPrefix + "." + CELL_ID + ".tenants.", true, true), 5).getKvs();
        // Two keys of t1 and one of t2 give each id once.
        assertEquals(Set.of("t1", "t2"), TenantRegistryUtils.getTenantIdsFromKeyValue(keys));

        var other = TenantRegistryUtils.getResponseWithTimeout(
                TenantRegistryUtils.getEtcdKeyValueFromClient(CLIENT.getKVClient(), keyPrefix + "." + CELL_ID + ".other", false, true), 5).getKvs();
        // For a key outside "tenants." the id is null.
        assertNull(TenantRegistryUtils.getTenantIdFromKeyValue(other.get(0)));
    }
}
