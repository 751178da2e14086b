/*
 * Static wrappers for quotes, quote types and their metadata. The simple fetch, add, update and
 * delete calls forward a fixed type code to GeneralApi. Fetch by name, save, add products and
 * submit build their own requests to quotemanager endpoints: they nest the quote map under the
 * "quote" key, read the response's "data" list and log the client's partition. Apart from the
 * logger and the field-name constants, no state is kept, and each call acts only on the maps it is
 * given.
 */
package net.galsazo.restapiclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class QuoteApi {

    private static final Logger log = LoggerFactory.getLogger(QuoteApi.class);
    /**
     * Keys under which the quotemanager request payloads are built.
     */
    private static final String FIELD_INPUTS = "inputs";
    private static final String FIELD_QUOTE = "quote";
    private static final String FIELD_PARENT = "parent";
    private static final String FIELD_SKUS = "skus";

    public static List<BaseMap> fetch(PfxClient client, Criterion criteria, List<String> sortBy) throws PfxClientException {
        return GeneralApi.fetch(client, "Q", criteria, sortBy);
    }
    
    public static List<BaseMap> fetchQuoteTypes(PfxClient client, Criterion criteria, List<String> sortBy) throws PfxClientException {
        return GeneralApi.fetch(client, "QTT", criteria, sortBy);
    }
    
    public static List<BaseMap> fetchQuoteTypeMetadata(PfxClient client, Criterion criteria, List<String> sortBy) throws PfxClientException {
        return GeneralApi.fetch(client, "QTTAM", criteria, sortBy);
    }
    
    public static List<BaseMap> fetchQuoteMetadata(PfxClient client, Criterion criteria, List<String> sortBy) throws PfxClientException {
        return GeneralApi.fetch(client, "QAM", criteria, sortBy);
    }
    
    /**
     * Puts the quote name in the URL path and sends no request body. A null response or an empty
     * "data" list yields null and skips the log; if several entries come back, only the first is
     * returned.
     */
    public static BaseMap fetch(PfxClient client, String quoteName) throws PfxClientException {
        BaseMap responseMap = client.post("quotemanager.fetch/" + quoteName, null);
        List<BaseMap> responseData = responseMap == null ? null : responseMap.getListValue("data");
        
        if(responseData == null || responseData.isEmpty()) return null;
        
        log.info(String.format("%s: fetched quote %s ",  client.getPartition(), quoteName));
        return responseData.get(0);
    }
    
    public static List<BaseMap> save(PfxClient client, Map<String, Object> quote) throws PfxClientException {
        // The quote map is nested under "quote" rather than sent as the request root.
        BaseMap data = new BaseMap();
        data.put(FIELD_QUOTE, quote);
        
        BaseRequest request = new BaseRequest(data);
        
        BaseMap responseMap = client.post("quotemanager.save", request);
        List<BaseMap> responseData = responseMap == null ? null : responseMap.getListValue("data");
        
        // A missing data list is logged as 0 but returned as null, so callers must check for null
        // rather than for an empty list.
        int count = responseData == null ? 0 : responseData.size();
        log.info(String.format("%s: %d quote saved ",  client.getPartition(), count));
        return responseData;
    }
    
    public static List<BaseMap> addProduct(PfxClient client, Map<String, Object> quote, String sku, List inputs, String parent) throws PfxClientException {
        // prepare product input
        BaseMap skuItem = new BaseMap();
        skuItem.put("sku", sku);
        skuItem.put(FIELD_INPUTS, inputs);
        
        List skus = new ArrayList<>();
        skus.add(skuItem);

        return addProducts(client, quote, skus, parent);
    }
        
    public static List<BaseMap> addProducts(PfxClient client, Map<String, Object> quote, List skus, String parent) throws PfxClientException {
        BaseMap data = new BaseMap();
        // parent is stored even when null; skus is a raw List whose entries are sent as given.
        data.put(FIELD_PARENT, parent);
        data.put(FIELD_QUOTE, quote);
        data.put(FIELD_SKUS, skus);
        
        BaseRequest request = new BaseRequest(data);
        
        BaseMap responseMap = client.post("quotemanager.addproducts", request);
        List<BaseMap> responseData = responseMap == null ? null : responseMap.getListValue("data");
        
        int count = responseData == null ? 0 : responseData.size();
        log.info(String.format("%s: %d quote saved ",  client.getPartition(), count));
        return responseData;
    }
    
    public static List<BaseMap> submit(PfxClient client, Map<String, Object> quote) throws PfxClientException {
        BaseMap data = new BaseMap();
        data.put(FIELD_QUOTE, quote);
        
        BaseRequest request = new BaseRequest(data);
        
        // Submit uses the same payload shape as save; only the endpoint and the log text differ.
        BaseMap responseMap = client.post("quotemanager.submit", request);
        List<BaseMap> responseData = responseMap == null ? null : responseMap.getListValue("data");
        
        int count = responseData == null ? 0 : responseData.size();
        log.info(String.format("%s: %d quote submitted ",  client.getPartition(), count));
        return responseData;
    }
    
    public static BaseMap delete(PfxClient client, String typedId) throws PfxClientException {
        // Deletes are addressed by typed id plus a type code, while the updates below pass an
        // "update/"-prefixed path with old and new values to GeneralApi.update.
        return GeneralApi.delete(client, "Q", typedId);
    }
    
    public static BaseMap deleteQuoteType(PfxClient client, String typedId) throws PfxClientException {
        return GeneralApi.delete(client, "QTT", typedId);
    }
    
    public static BaseMap deleteQuoteTypeMetadata(PfxClient client, String typedId) throws PfxClientException {
        return GeneralApi.delete(client, "QTTAM", typedId);
    }
    
    public static BaseMap deleteQuoteMetadata(PfxClient client, String typedId) throws PfxClientException {
        return GeneralApi.delete(client, "QAM", typedId);
    }

    public static BaseMap addQuoteType(PfxClient client, Map<String, Object> value) throws PfxClientException {
        return GeneralApi.add(client, "QTT", value);
    }
    
    public static BaseMap addQuoteTypeMetadata(PfxClient client, Map<String, Object> value) throws PfxClientException {
        return GeneralApi.add(client, "QTTAM", value);
    }
    
    public static BaseMap addQuoteMetadata(PfxClient client, Map<String, Object> value) throws PfxClientException {
        return GeneralApi.add(client, "QAM", value);
    }
    
    public static BaseMap updateQuoteType(PfxClient client, Map<String, Object> oldValue, Map<String, Object> newValue) throws PfxClientException {
        return GeneralApi.update(client, "update/QTT", oldValue, newValue);
    }
    
    public static BaseMap updateQuoteTypeMetadata(PfxClient client, Map<String, Object> oldValue, Map<String, Object> newValue) throws PfxClientException {
        return GeneralApi.update(client, "update/QTTAM", oldValue, newValue);
    }
    
    public static BaseMap updateQuoteMetadata(PfxClient client, Map<String, Object> oldValue, Map<String, Object> newValue) throws PfxClientException {
        return GeneralApi.update(client, "update/QAM", oldValue, newValue);
    }
}
