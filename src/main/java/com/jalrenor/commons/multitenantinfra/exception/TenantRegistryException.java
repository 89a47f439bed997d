package com.jalrenor.commons.multitenantinfra.exception;

/**
 * Thrown when a tenant's context can't be read from the tenant registry.
 */
public class TenantRegistryException extends Exception {

    public TenantRegistryException(String message) {
        super(message);
    }

    /**
     * This wraps a failed or interrupted etcd read, and the cause keeps the original failure.
     */
    public TenantRegistryException(String message, Throwable cause) {
        super(message, cause);
    }
}
