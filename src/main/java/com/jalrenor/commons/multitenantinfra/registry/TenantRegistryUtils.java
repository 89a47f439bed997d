/*
 * Reads tenant configuration from an etcd key-value store and turns it into a TenantContext. Keys
 * follow a dotted layout "<keyPrefix>.<cellId>.tenants.<tenantId>." with a "system." branch and a
 * "services." branch. getEtcdKeyValueFromClient issues the asynchronous etcd get and
 * getResponseWithTimeout blocks on it. buildTenantContext then converts the fetched system and
 * services key-values into maps, checks the mandatory keys and fills the context. Prefixes are
 * stripped by length, so every key handed in must start with the matching formatted prefix.
 */
package com.jalrenor.commons.multitenantinfra.registry;

import com.jalrenor.commons.multitenantinfra.context.TenantContext;
import com.jalrenor.commons.multitenantinfra.exception.MissingMandatoryKeyException;

import io.etcd.jetcd.ByteSequence;
import io.etcd.jetcd.KV;
import io.etcd.jetcd.KeyValue;
import io.etcd.jetcd.kv.GetResponse;
import io.etcd.jetcd.options.GetOption;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@UtilityClass
public class TenantRegistryUtils {

    private static final String MASTER_KEY = "masterKey";
    private static final String JOIN_KEY = "joinKey";
    private static final String JFROG_URL = "jfrogUrl";
    /**
     * Lookbehind and lookahead capture the segment after "tenants." up to the next dot, e.g.
     * "p.c1.tenants.t42.system.x" yields "t42"; a key whose tenant segment has no dot after it
     * does not match.
     */
    private static final Pattern TENANTS_ID_PATTERN = Pattern.compile("(?<=tenants\\.)[^.]+(?=\\.)");
    public static final String BASE_PREFIX_FORMAT_SYSTEM = "{0}.{1}.tenants.{2}.system.";
    public static final String BASE_PREFIX_FORMAT_TENANT = "{0}.{1}.tenants.{2}.";
    public static final String BASE_PREFIX_FORMAT_TENANT_SERVICES = "{0}.{1}.tenants.{2}.services.";
    private static final String JOIN_KEY_FORMAT = "{0}.{1}.tenants.{2}.system.shared.security.joinKey";
    private static final String MASTER_KEY_FORMAT = "{0}.{1}.tenants.{2}.system.shared.security.masterKey";
    private static final String JFROG_URL_KEY_FORMAT = "{0}.{1}.tenants.{2}.system.shared.jfrogUrl";
    private static final String KEY_PREFIX_FORMAT = "{0}.{1}.tenants.{2}.system.{3}";
    /**
     * Short names that convertKeyValToMap assigns to the three fixed security paths; they are
     * checked before the caller's own mandatory keys and are kept out of additionalProperties.
     */
    private static final Set<String> MANDATORY_TENANT_KEYS =
            Set.of(
                    JOIN_KEY,
                    MASTER_KEY,
                    JFROG_URL
            );

    public static CompletableFuture<GetResponse> getEtcdKeyValueFromClient(
            KV kvClient,
            String key,
            boolean searchKeyIsPrefix,
            boolean keysOnly) {
        log.debug("Build key-value response for key: {}, isPrefix: {}, withKeysOnly: {}", key, searchKeyIsPrefix, keysOnly);
        // With isPrefix true, etcd returns every key that starts with the given key instead of
        // only the exact key.
        GetOption prefixOrExactMatchOption = GetOption.builder().isPrefix(searchKeyIsPrefix).withKeysOnly(keysOnly).build();
        log.debug("Getting matches from tenant registry for key [{}] and is searched as prefix [{}] ", key, searchKeyIsPrefix);
        // The key is sent as UTF-8 bytes and the future is returned without waiting; callers block
        // through getResponseWithTimeout.
        return kvClient.get(ByteSequence.from(key.getBytes(StandardCharsets.UTF_8)), prefixOrExactMatchOption);
    }

    /**
     * These names match the system-relative keys produced by convertKeyValToMap, e.g. service
     * "billing" gives "billing.database.url", so the set can be passed as mandatoryKeysForContext.
     */
    public static Set<String> getDatabaseMandatoryKeys(String serviceName) {
        return Set.of(
                MessageFormat.format("{0}.database.username", serviceName),
                MessageFormat.format("{0}.database.password", serviceName),
                MessageFormat.format("{0}.database.url", serviceName));
    }

    public static TenantContext buildTenantContext(String keyPrefix,
                                                   String cellId,
                                                   String tenantId,
                                                   List<KeyValue> keyVals,
                                                   Set<String> mandatoryKeysForContext) throws MissingMandatoryKeyException {
        // Passing an empty services list makes servicesProperties an empty map.
        return buildTenantContext(keyPrefix, cellId, tenantId, keyVals, List.of(), mandatoryKeysForContext);
    }

    public static TenantContext buildTenantContext(String keyPrefix,
                                                   String cellId,
                                                   String tenantId,
                                                   List<KeyValue> systemKeyVals,
                                                   List<KeyValue> servicesKeyVals,
                                                   Set<String> mandatoryKeysForContext) throws MissingMandatoryKeyException {
        log.debug("Build tenant context for tenant cell: {}, tenant id: {}, with keys: {}", cellId, tenantId, systemKeyVals);
        Map<String, String> tenantValues = convertKeyValToMap(keyPrefix, cellId, tenantId, systemKeyVals);
        // Validation runs before the services list is converted, so a missing key throws
        // MissingMandatoryKeyException without reading the services list.
        assertMandatoryFields(tenantId, tenantValues, mandatoryKeysForContext);
        Map<String, String> servicesValues = convertServicesKeyValToMap(keyPrefix, cellId, tenantId, servicesKeyVals);
        return TenantContext.builder()
                .id(tenantId)
                .masterKey(tenantValues.get(MASTER_KEY))
                .joinKey(tenantValues.get(JOIN_KEY))
                .jpdUrl(tenantValues.get(JFROG_URL))
                .additionalProperties(tenantValues.entrySet().stream()
                        .filter(entry -> !MANDATORY_TENANT_KEYS.contains(entry.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)))
                .servicesProperties(servicesValues)
                .build();
    }

    /**
     * Strips the tenant root prefix rather than the system prefix, so keys keep their "services."
     * part, e.g. "p.c.tenants.t.services.api.port" becomes "services.api.port"; duplicate keys
     * make toMap throw IllegalStateException.
     */
    private static Map<String, String> convertServicesKeyValToMap(String keyPrefix, String cellId, String tenantId, List<KeyValue> servicesKeyVals) {
        String tenantRootPrefix = MessageFormat.format(BASE_PREFIX_FORMAT_TENANT, keyPrefix, cellId, tenantId);
        return servicesKeyVals.stream()
                .collect(Collectors.toMap(kv -> kv.getKey().toString().substring(tenantRootPrefix.length()),
                        kv -> (Optional.ofNullable(kv.getValue()).map(ByteSequence::toString).orElse(""))));
    }

    /**
     * Each full key is compared with the three fixed paths, which are formatted again for every
     * entry. "p.c.tenants.t.system.shared.security.masterKey" is stored as "masterKey". Any other
     * key is stored without the system prefix, e.g. "p.c.tenants.t.system.svc.database.url"
     * becomes "svc.database.url".
     */
    private static Map<String, String> convertKeyValToMap(String keyPrefix, String cellId, String tenantId, List<KeyValue> keyVals) {
        Map<String, String> tenantValues = new HashMap<>();
        for (KeyValue keyVal : keyVals) {
            String prefixedKey = keyVal.getKey().toString();
            if (MessageFormat.format(MASTER_KEY_FORMAT, keyPrefix, cellId, tenantId).equals(prefixedKey)) {
                tenantValues.put(MASTER_KEY, getValueFromKey(keyVal));
            } else if (MessageFormat.format(JFROG_URL_KEY_FORMAT, keyPrefix, cellId, tenantId).equals(prefixedKey)) {
                tenantValues.put(JFROG_URL, getValueFromKey(keyVal));
            } else if (MessageFormat.format(JOIN_KEY_FORMAT, keyPrefix, cellId, tenantId).equals(prefixedKey)) {
                tenantValues.put(JOIN_KEY, getValueFromKey(keyVal));
            } else {
                // substring assumes the key begins with the system prefix; a shorter key throws
                // StringIndexOutOfBoundsException, and a repeated key overwrites the earlier
                // value.
                tenantValues.put(prefixedKey.substring(MessageFormat.format(BASE_PREFIX_FORMAT_SYSTEM, keyPrefix, cellId, tenantId).length()), getValueFromKey(keyVal));
            }
        }
        return tenantValues;
    }

    /**
     * Only the first missing key is reported, and the fixed keys are checked before the caller's
     * set. Set.of has no defined iteration order, so which key is named when several are missing
     * is not fixed.
     */
    private static void assertMandatoryFields(String tenantId, Map<String, String> tenantValues, Set<String> additionalMandatoryKeys) throws MissingMandatoryKeyException {
        String key = getTenantKeyIfMissing(tenantValues, MANDATORY_TENANT_KEYS);
        if (key != null) {
            String logMessage = String.format("Missing mandatory key: %s, for tenant: %s", key, tenantId);
            throw new MissingMandatoryKeyException(logMessage);
        }
        String additionalKey = getTenantKeyIfMissing(tenantValues, additionalMandatoryKeys);
        if (additionalKey != null) {
            String logMessage = String.format("Missing mandatory key: %s, for tenant: %s", additionalKey, tenantId);
            throw new MissingMandatoryKeyException(logMessage);
        }
    }

    /**
     * Returns the first key that is absent or mapped to null, or null when every key is present,
     * including when the set is empty.
     */
    private static String getTenantKeyIfMissing(Map<String, String> tenantValues, Set<String> mandatoryKeys) {
        return mandatoryKeys.stream().filter(key -> !tenantValues.containsKey(key)
                || tenantValues.get(key) == null).findFirst().orElse(null);
    }

    /**
     * Returns only the first match; a key that does not follow the tenants layout gives null.
     */
    public static String getTenantIdFromKeyValue(KeyValue keyValue) {
        String prefixedKey = keyValue.getKey().toString();
        Matcher matcher = TENANTS_ID_PATTERN.matcher(prefixedKey);
        if (matcher.find()) {
            return matcher.group();
        }
        return null; // Handle the case where the tenant ID is not found or format is incorrect
    }

    public static Set<String> getTenantIdsFromKeyValue(List<KeyValue> keysOnly) {
        // Ids from many keys of the same tenant collapse into one entry of the set.
        return keysOnly.stream().map(TenantRegistryUtils::getTenantIdFromKeyValue).collect(Collectors.toSet());
    }

    private static String getValueFromKey(KeyValue keyVal) {
        return Optional.ofNullable(keyVal.getValue()).map(ByteSequence::toString).orElse("");
    }

    /**
     * For searchPrefix "svc" the etcd key is "p.c1.tenants.t.system.svc.". Results are keyed
     * relative to the system prefix, e.g. "svc.database.url". With isPrefix false only that exact
     * key, ending in a dot, is matched.
     */
    public static Map<String, String> getKeyValues(KV kvClient, String searchPrefix, String keyPrefix, String cellId, String tenant, boolean isPrefix, long reqTimeoutSecs) {
        String prefix = MessageFormat.format(KEY_PREFIX_FORMAT, keyPrefix, cellId, tenant, searchPrefix + ".");
        return getValuesByPrefix(kvClient, prefix, isPrefix, MessageFormat.format(BASE_PREFIX_FORMAT_SYSTEM, keyPrefix, cellId, tenant).length(), reqTimeoutSecs);
    }

    /**
     * SneakyThrows lets the InterruptedException and ExecutionException from waiting escape
     * without being declared.
     */
    @SneakyThrows
    private static Map<String, String> getValuesByPrefix(KV kvClient, String searchPrefix, boolean isPrefix, int prefixLengthToRemove, long reqTimeoutSecs) {
        CompletableFuture<GetResponse> tenantKeyValue = getEtcdKeyValueFromClient(kvClient, searchPrefix,
                isPrefix, false);
        GetResponse getResponse = getResponseWithTimeout(tenantKeyValue, reqTimeoutSecs);
        // Unlike the tenant-context conversion, values are read directly with no empty-string
        // fallback.
        return getResponse.getKvs().stream()
                .collect(Collectors.toMap(
                        kv -> kv.getKey().toString().substring(prefixLengthToRemove),
                        kv -> kv.getValue().toString()
                ));
    }

    public static GetResponse getResponseWithTimeout(CompletableFuture<GetResponse> keyValue, long reqTimeoutSecs) throws InterruptedException, ExecutionException {
        // orTimeout completes the given future itself exceptionally with a TimeoutException once
        // the limit passes, and get then throws it wrapped in an ExecutionException.
        return keyValue.orTimeout(reqTimeoutSecs, TimeUnit.SECONDS).get();
    }
}
