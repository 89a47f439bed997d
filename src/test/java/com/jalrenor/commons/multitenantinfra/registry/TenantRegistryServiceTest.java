/*
 * Reads tenant contexts from a live etcd through TenantRegistryService. The service requires the
 * database keys that getDatabaseMandatoryKeys gives for "svc". Each test instance has a fresh key
 * prefix, so it only sees its own tenants. The tests check how system and services keys are split
 * into the context, that each missing required key is named in the exception, and that an etcd
 * that never answers gives a plain registry exception with a cause.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalrenor.commons.multitenantinfra.EtcdTestSupport;
import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import io.etcd.jetcd.Client;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class TenantRegistryServiceTest extends EtcdTestSupport {
    private final String keyPrefix = newKeyPrefix();
    /**
     * Request timeout of 5 seconds; the service also opens a watch on this prefix's tenants.
     */
    private final TenantRegistryService service = new TenantRegistryService(CLIENT, keyPrefix, CELL_ID,
            TenantRegistryUtils.getDatabaseMandatoryKeys("svc"), 5);

    private void putDatabaseKeys(String tenantId, String... names) throws Exception {
        for (String name : names) {
            put(systemKey(keyPrefix, tenantId, "svc.database." + name), name + "-value");
        }
    }

    @Test
    void contextHoldsTheTenantsSystemAndServiceKeys() throws Exception {
        putTenant(keyPrefix, "t1");
        putDatabaseKeys("t1", "username", "password", "url");
        put(systemKey(keyPrefix, "t1", "limits.concurrency"), "4");
        // Lies under "services." rather than "system.", so it appears only in the services
        // properties, keyed by its path after the tenant root.
        put(keyPrefix + "." + CELL_ID + ".tenants.t1.services.svc.mode", "fast");

        TenantContext context = service.getTenantContext("t1");

        assertEquals("t1", context.getId());
        assertEquals("https://t1.example.com", context.getJpdUrl());
        assertEquals("master-t1", context.getMasterKey());
        assertEquals("join-t1", context.getJoinKey());
        // The three shared keys go to their own getters; every other system key, such as the limit
        // and the database keys, lands here, keyed by its path after "system.".
        assertEquals(Map.of("limits.concurrency", "4", "svc.database.username", "username-value",
                "svc.database.password", "password-value", "svc.database.url", "url-value"),
                context.getAdditionalProperties());
        assertEquals(Map.of("services.svc.mode", "fast"), context.getServicesProperties());
        // The master and join keys must not appear in the text form of the context.
        assertFalse(context.toString().contains("master-t1"));
        assertFalse(context.toString().contains("join-t1"));
    }

    @Test
    void missingMandatoryKeysAreNamed() throws Exception {
        put(systemKey(keyPrefix, "t1", "shared.jfrogUrl"), "https://t1.example.com");
        put(systemKey(keyPrefix, "t1", "shared.security.masterKey"), "master-t1");
        putDatabaseKeys("t1", "username", "password", "url");
        // Only the join key is missing for t1, and the message names it.
        assertTrue(assertThrows(MissingMandatoryKeyException.class, () -> service.getTenantContext("t1"))
                .getMessage().contains("joinKey"));

        putTenant(keyPrefix, "t2");
        putDatabaseKeys("t2", "username", "url");
        // t2 has all shared keys but lacks the database password, which the message names in full.
        assertTrue(assertThrows(MissingMandatoryKeyException.class, () -> service.getTenantContext("t2"))
                .getMessage().contains("svc.database.password"));
    }

    @Test
    void unansweredRequestIsARegistryException() {
        // Nothing answers on port 1, and a timeout of 1 second keeps the test short; the client is
        // closed when the block ends.
        try (Client closed = Client.builder().endpoints("http://127.0.0.1:1").build()) {
            TenantRegistryService unanswered = new TenantRegistryService(closed, keyPrefix, CELL_ID, Set.of(), 1);
            TenantRegistryException e = assertThrows(TenantRegistryException.class, () -> unanswered.getTenantContext("t1"));
            assertFalse(e instanceof MissingMandatoryKeyException);
            // The failure is the plain registry exception rather than the missing-key one, and it
            // keeps the request's failure as its cause.
            assertNotNull(e.getCause());
        }
    }
}
