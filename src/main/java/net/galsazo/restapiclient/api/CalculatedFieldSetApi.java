package net.galsazo.restapiclient.api;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.TypeCode;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.model.BaseMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers. A CFS stores its configuration as JSON text, so the map form must pass through
 * deserializeConfiguration and serializeConfiguration.
 */
public class CalculatedFieldSetApi {
    private static final Logger log = LoggerFactory.getLogger(CalculatedFieldSetApi.class);

    private static final String MAPPINGS = "mappings";
    private static final String FROMENTRY = "fromEntry";
    private static final String TOENTRY = "toEntry";

    /**
     * Fetch of only one CFS defined by the condition specified in the criterion object
     *
     * @param client the Galsazo Client
     * @param criterion the criterion object with the requested condition
     * @return a <code>{@link BaseMap}</code> object containing data from the CFS
     * @throws PfxClientException if the request is invalid
     */
    public static BaseMap fetchCFS(PfxClient client, Criterion criterion) throws PfxClientException {
        return GeneralApi.fetchOne(client, TypeCode.CALCULATEDFIELDSET, criterion);
    }

    /**
     * Fetches CFSes defined by the condition specified in the criterion object
     *
     * @param client the Galsazo Client
     * @param criterion the criterion object with the requested condition
     * @return a list of <code>{@link BaseMap}</code> objects containing CFS data
     * @throws PfxClientException if the request is invalid
     */
    public static List<BaseMap> fetchCFSes(PfxClient client, Criterion criterion) throws PfxClientException {
        return GeneralApi.fetch(client, TypeCode.CALCULATEDFIELDSET, criterion);
    }

    /**
     * Deserializes CFS from string in "configuration" field to the BaseMap
     *
     * @param cfs A CFS instance
     * @return {@link BaseMap} containing a configuration
     * @throws PfxClientException if there is an error during deserialization
     */
    public static BaseMap deserializeConfiguration(BaseMap cfs) throws PfxClientException {
        // A null CFS and a missing configuration both give null rather than an exception, so
        // callers cannot tell these cases apart.
        if (cfs == null) {
            return null;
        }
        String configurationString = cfs.getStringValue("configuration");
        if (configurationString == null) {
            return null;
        }
        try {
            // Requires a JSON object. An array or scalar fails as an IOException, and the text
            // "null" yields null.
            return PfxClient.DEFAULT_OBJECT_MAPPER.readValue(configurationString, BaseMap.class);
        } catch (IOException e) {
            // Every parse failure, including malformed JSON, surfaces with this one message.
            throw new PfxClientException("Couldn't deserialize CFS configuration, invalid configuration format");
        }
    }

    /**
     * Serializes CFS configuration from the given {@link BaseMap}
     *
     * @param configuration this configuration is serialized to the String
     * @return String with serialized configuration
     * @throws PfxClientException if there is an error during serialization
     */
    public static String serializeConfiguration(BaseMap configuration) throws PfxClientException {
        if (configuration == null) {
            return null;
        }
        try {
            // JsonProcessingException is an IOException, so any Jackson write failure lands in the
            // catch below.
            return PfxClient.DEFAULT_OBJECT_MAPPER.writeValueAsString(configuration);
        } catch (IOException e) {
            throw new PfxClientException("Couldn't serialize CFS configuration, invalid configuration format");
        }
    }

    /**
     * Serializes configuration to the String and sets it to the CFS instance
     *
     * @param cfs A CFS instance
     * @param configuration {@link BaseMap} containing a configuration
     * @return Modified cfs
     * @throws PfxClientException if there is an error during serialization
     */
    public static BaseMap setConfiguration(BaseMap cfs, BaseMap configuration) throws PfxClientException {
        // Both arguments must be non-null. Otherwise null is returned and cfs is left unchanged
        // even if present. On success cfs is modified in place and the same instance is returned.
        if (configuration != null && cfs != null) {
            cfs.put("configuration", serializeConfiguration(configuration));
            return cfs;
        }
        return null;
    }

    /**
     * Updates calculated field set by sending an update command to PFX platform
     *
     * @param client The PFX client
     * @param oldCFS the old instance of calculated field set which is to be updated
     * @param newCFS the new instance of calculated field set
     * @return Map of all fields on the entity updated from the Server (includes effects of server side logic)
     * @throws PfxClientException thrown if something goes wrong in the update process
     */
    public static BaseMap updateCalculatedFieldSet(PfxClient client, Map<String, Object> oldCFS, Map<String, Object> newCFS) throws PfxClientException {
        // Sends to "update/CFS", passing both versions through unchanged.
        return GeneralApi.update(client, "update/" + TypeCode.CALCULATEDFIELDSET, oldCFS, newCFS);
    }

    /**
     * Deletes calculated field set by sending a delete command to PFX platform
     *
     * @param client The PFX client
     * @param cfs the instance of HashMap that represents the calculated field set that needs to be deleted
     * @return Map of all fields on the entity that was deleted from the Server (includes effects of server side logic)
     * @throws PfxClientException thrown if something goes wrong in the delete process
     */
    public static BaseMap deleteCalculatedFieldSet(PfxClient client, Map<String, Object> cfs) throws PfxClientException {
        // Sends to "delete/CFS".
        return GeneralApi.delete(client, "delete/" + TypeCode.CALCULATEDFIELDSET, cfs);
    }

    /**
     * Get mappings from entry configuration field
     *
     * @param config entry configuration field
     * @return mappings as list of baseMaps, or null if the configuration is null
     */
    public static List<BaseMap> getMappings(BaseMap config) throws PfxClientException{
        if (config == null) {
            return null;
        }

        return config.getListValue(MAPPINGS);
    }

    /**
     * Construct mappings entry
     *
     * @param fromEntry field
     * @param toEntry field
     * @return mapping entry
     * @throws PfxClientException thrown if fromEntry or toEntry is null
     */
    public static BaseMap mappingEntry(String fromEntry, String toEntry) throws PfxClientException{
        // Only null is rejected; empty strings are accepted.
        if (fromEntry == null || toEntry == null) {
            throw new PfxClientException("FromEntry or ToEntry not defined");
        }

        // Builds e.g. {"fromEntry":"a","toEntry":"b"}.
        BaseMap mappingEntry = new BaseMap();
        mappingEntry.put(FROMENTRY, fromEntry);
        mappingEntry.put(TOENTRY, toEntry);

        return mappingEntry;
    }
}
