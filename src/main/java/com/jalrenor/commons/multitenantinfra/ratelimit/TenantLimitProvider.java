/*
 * Keeps one MetricSemaphore per tenant, sized from that tenant's limit or the default, and keeps
 * limits in step with the tenant registry. The constructor subscribes to changes of the registry
 * key and to tenant deletion. Semaphores are created lazily on the first tryAcquire, and changing
 * or resetting a limit drops the tenant's semaphore so the next acquire builds one with the new
 * size.
 */
package com.jalrenor.commons.multitenantinfra.ratelimit;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.TenantRegistryException;
import com.jalrenor.commons.multitenantinfra.registry.TenantRegistryService;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TenantLimitProvider {
    private final Map<String, MetricSemaphore> semaphoreMap = new ConcurrentHashMap<>();
    private final Map<String, Integer> tenantLimit = new ConcurrentHashMap<>();
    private final int defaultLimit;
    private final String tenantRegistryKey;
    private final TenantRegistryService tenantRegistryService;

    public TenantLimitProvider(String name, String tenantRegistryKey, int defaultLimit, TenantRegistryService tenantRegistryService) {
        this.defaultLimit = defaultLimit;
        this.tenantRegistryKey = tenantRegistryKey;
        this.tenantRegistryService = tenantRegistryService;
        this.tenantRegistryService.registerForTenantChanged(name, this::onChange, Set.of(tenantRegistryKey));
        this.tenantRegistryService.registerForTenantDeleted(name, this::resetLimit);
    }

    public void setLimit(String tenantId, int limit) {
        tenantLimit.put(tenantId, limit);
        // Locks already handed out release into the old semaphore, so running tasks are not
        // counted by the new one; e.g. limit 2 with 2 running, raised to 3, allows up to 5 tasks
        // at once until the old ones finish.
        semaphoreMap.remove(tenantId);
    }

    public void resetLimit(String tenantId) {
        tenantLimit.remove(tenantId);
        semaphoreMap.remove(tenantId);
    }

    public MetricSemaphore.Lock tryAcquire(String tenantId) {
        // The limit is read only when the semaphore is created; a limit of 0 or less makes every
        // tryAcquire fail.
        return semaphoreMap.computeIfAbsent(tenantId, k -> new MetricSemaphore(tenantLimit.getOrDefault(tenantId, defaultLimit))).tryAcquire();
    }

    public Map<String, MetricSemaphore.Metric> getMetrics() {
        // Only tenants that acquired at least once since their last reset or limit change appear.
        return semaphoreMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> e.getValue().getMetric()));
    }

    private void onChange(String tenantId) {
        try {
            TenantContext context = tenantRegistryService.getTenantContext(tenantId);
            Map<String, String> props = context.getAdditionalProperties();

            // A missing key leaves any limit already set in place.
            if (!props.containsKey(tenantRegistryKey)) {
                log.debug("Missing limit property {} for tenant {}", tenantRegistryKey, tenantId);
                return;
            }

            // A value that is not a whole number throws NumberFormatException, which is logged
            // below and keeps the current limit.
            int limit = Integer.parseInt(props.get(tenantRegistryKey));
            setLimit(tenantId, limit);
        } catch (TenantRegistryException e) {
            log.error("Failed to get context for tenant {}", tenantId, e);
        } catch (NumberFormatException e) {
            log.error("Invalid limit value for tenant {}", tenantId, e);
        }
    }
}
