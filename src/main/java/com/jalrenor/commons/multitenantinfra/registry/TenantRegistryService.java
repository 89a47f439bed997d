package com.jalrenor.commons.multitenantinfra.registry;

import static com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils.BASE_PREFIX_FORMAT_SYSTEM;
import static com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils.BASE_PREFIX_FORMAT_TENANT;
import static com.jalrenor.commons.multitenantinfra.registry.TenantRegistryUtils.BASE_PREFIX_FORMAT_TENANT_SERVICES;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.Client;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.WatchOption;
import io.etcd.jetcd.watch.WatchEvent;
import io.etcd.jetcd.watch.WatchResponse;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * Reads tenant contexts from the tenant registry in etcd and tells registered listeners when a
 * tenant's system keys change or when the tenant is deleted.
 */
@Slf4j
public class TenantRegistryService {
    private final Client client;
    private final String keyPrefix;
    private final String cellId;
    private final Set<String> mandatoryKeysForContext;
    private final long reqTimeoutSecs;
    private final Map<String, ChangedListener> changedListeners = new ConcurrentHashMap<>();
    private final Map<String, Consumer<String>> deletedListeners = new ConcurrentHashMap<>();
    /**
     * Listeners run here, in the order of the events, and not on the watch's callback thread:
     * jetcd blocks a KV request made on that thread, and listeners read the registry.
     */
    private final ExecutorService listenerExecutor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "tenant-registry-listeners");
        // A daemon thread, so a pending listener task never keeps the JVM from exiting.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * The watch covers every key under "<keyPrefix>.<cellId>.tenants.", so changes made before
     * construction are not reported. Each registry read waits at most reqTimeoutSecs.
     */
    public TenantRegistryService(Client client, String keyPrefix, String cellId, Set<String> mandatoryKeysForContext, long reqTimeoutSecs) {
        this.client = client;
        this.keyPrefix = keyPrefix;
        this.cellId = cellId;
        this.mandatoryKeysForContext = mandatoryKeysForContext;
        this.reqTimeoutSecs = reqTimeoutSecs;
        String tenantsPrefix = MessageFormat.format("{0}.{1}.tenants.", keyPrefix, cellId);
        client.getWatchClient().watch(ByteSequence.from(tenantsPrefix, StandardCharsets.UTF_8),
                WatchOption.builder().isPrefix(true).build(),
                response -> listenerExecutor.execute(() -> onWatchResponse(response)));
    }

    /**
     * Both prefix reads start before either is awaited. Each wait has its own reqTimeoutSecs, so
     * one call can take up to about twice that. A tenant lacking a mandatory key gets
     * MissingMandatoryKeyException, and a failed read gets a plain TenantRegistryException.
     */
    public TenantContext getTenantContext(String tenantId) throws TenantRegistryException {
        KV kvClient = client.getKVClient();
        CompletableFuture<GetResponse> systemKeyVals = TenantRegistryUtils.getEtcdKeyValueFromClient(kvClient,
                MessageFormat.format(BASE_PREFIX_FORMAT_SYSTEM, keyPrefix, cellId, tenantId), true, false);
        CompletableFuture<GetResponse> servicesKeyVals = TenantRegistryUtils.getEtcdKeyValueFromClient(kvClient,
                MessageFormat.format(BASE_PREFIX_FORMAT_TENANT_SERVICES, keyPrefix, cellId, tenantId), true, false);
        try {
            return TenantRegistryUtils.buildTenantContext(keyPrefix, cellId, tenantId,
                    TenantRegistryUtils.getResponseWithTimeout(systemKeyVals, reqTimeoutSecs).getKvs(),
                    TenantRegistryUtils.getResponseWithTimeout(servicesKeyVals, reqTimeoutSecs).getKvs(),
                    mandatoryKeysForContext);
        } catch (InterruptedException | ExecutionException e) {
            throw new TenantRegistryException("Failed to read tenant registry for tenant: " + tenantId, e);
        }
    }

    /**
     * The listener gets the tenant id when one of the given system keys, named by its path after
     * "system.", is put or deleted. Registering a name again replaces its listener.
     */
    public void registerForTenantChanged(String name, Consumer<String> listener, Set<String> keys) {
        changedListeners.put(name, new ChangedListener(listener, keys));
    }

    /**
     * The listener gets the tenant id when the last key under the tenant's root is deleted.
     * Registering a name again replaces its listener.
     */
    public void registerForTenantDeleted(String name, Consumer<String> listener) {
        deletedListeners.put(name, listener);
    }

    /**
     * This runs only on listenerExecutor, one response at a time. Changed listeners fire per
     * event, so a response touching two watched keys of one tenant calls a listener twice.
     */
    private void onWatchResponse(WatchResponse response) {
        // One delete of many keys of a tenant comes as many events, and is told to listeners once.
        Set<String> deletedTenantIds = new LinkedHashSet<>();
        for (WatchEvent event : response.getEvents()) {
            String tenantId = TenantRegistryUtils.getTenantIdFromKeyValue(event.getKeyValue());
            // Keys that yield no tenant id are skipped, and so are event types this code does not
            // know.
            if (tenantId == null || event.getEventType() == WatchEvent.EventType.UNRECOGNIZED) {
                continue;
            }
            String key = event.getKeyValue().getKey().toString();
            String systemPrefix = MessageFormat.format(BASE_PREFIX_FORMAT_SYSTEM, keyPrefix, cellId, tenantId);
            // Only system keys reach changed listeners, and services keys never do. Both puts and
            // deletes count. For example, "p.cell1.tenants.t1.system.limits.concurrency" gives the
            // name "limits.concurrency".
            if (key.startsWith(systemPrefix)) {
                String name = key.substring(systemPrefix.length());
                // A listener fires only when its set holds the exact name; there is no prefix
                // matching.
                changedListeners.values().stream()
                        .filter(changedListener -> changedListener.keys().contains(name))
                        .forEach(changedListener -> changedListener.listener().accept(tenantId));
            }
            // Any delete, of a system key or not, makes the tenant a candidate, and hasNoKeys
            // decides whether it is gone.
            if (event.getEventType() == WatchEvent.EventType.DELETE) {
                deletedTenantIds.add(tenantId);
            }
        }
        // This is checked after all events, so a prefix delete of a whole tenant is reported once.
        // A tenant that still has any key is not reported.
        deletedTenantIds.stream().filter(this::hasNoKeys)
                .forEach(tenantId -> deletedListeners.values().forEach(listener -> listener.accept(tenantId)));
    }

    /**
     * A failed or timed-out read returns false, so a deletion that cannot be confirmed is never
     * reported.
     */
    private boolean hasNoKeys(String tenantId) {
        String tenantRoot = MessageFormat.format(BASE_PREFIX_FORMAT_TENANT, keyPrefix, cellId, tenantId);
        try {
            return TenantRegistryUtils.getResponseWithTimeout(
                    TenantRegistryUtils.getEtcdKeyValueFromClient(client.getKVClient(), tenantRoot, true, true),
                    reqTimeoutSecs).getKvs().isEmpty();
        } catch (InterruptedException | ExecutionException e) {
            log.error("Failed to check whether tenant {} was deleted", tenantId, e);
            return false;
        }
    }

    /**
     * keys holds names relative to "system.".
     */
    private record ChangedListener(Consumer<String> listener, Set<String> keys) {
    }
}
