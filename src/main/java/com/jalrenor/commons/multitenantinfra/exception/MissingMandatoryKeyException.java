package com.jalrenor.commons.multitenantinfra.exception;

/**
 * Thrown when a tenant's registry data lacks a key that every tenant context must hold.
 */
public class MissingMandatoryKeyException extends TenantRegistryException {

    /**
     * Tests check that the message names the missing key.
     */
    public MissingMandatoryKeyException(String message) {
        super(message);
    }
}
