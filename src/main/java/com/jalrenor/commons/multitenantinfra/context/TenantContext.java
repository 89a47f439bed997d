package com.jalrenor.commons.multitenantinfra.context;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NonNull;
import lombok.Singular;
import lombok.ToString;
import lombok.Value;

/**
 * Represents the tenant information provided by the tenant's registration data.
 */
@Value
@Builder
@AllArgsConstructor
public class TenantContext {
    /**
     * A unique id which is used to identify the tenant
     */
    @NonNull
    String id;

    /**
     * The JPD url of the tenant
     */
    @NonNull
    String jpdUrl;

    /**
     * The master key of the tenant
     */
    @NonNull
    @ToString.Exclude
    String masterKey;

    /**
     * The join key of the tenant
     */
    @NonNull
    @ToString.Exclude
    String joinKey;

    /**
     * Any additional properties that might be provided upon registration
     */
    @NonNull
    @Singular
    @ToString.Exclude
    Map<String, String> additionalProperties;

    /**
     * Service specific properties
     */
    @NonNull
    @Singular
    @ToString.Exclude
    Map<String, String> servicesProperties;

    /**
     * Convenience constructor for contexts without service properties. It passes an empty map
     * rather than null so the non-null check on servicesProperties still passes. Callers get an
     * empty servicesProperties map, never null.
     */
    public TenantContext(String id, String jpdUrl, String masterKey, String joinKey,
                         Map<String, String> additionalProperties) {
        this(id, jpdUrl, masterKey, joinKey, additionalProperties, Map.of());
    }
}
