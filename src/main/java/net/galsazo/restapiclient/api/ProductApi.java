/*
 * Static helpers for products, their attribute metadata and their extensions. Most methods forward
 * a fixed type code to GeneralApi fetch, massUpdate or massDelete, while extension definitions
 * come from ConfigurationApi. The two extension mass operations first require a CriteriaList that
 * names an extension through a string "name" criterion, so a null or nameless filter fails before
 * any request is sent. The class keeps no state besides its logger, and its private constructor
 * prevents instantiation.
 */
package net.galsazo.restapiclient.api;

import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.criteria.CriteriaList;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.MassEditItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({"rawtypes", "unchecked"})
public class ProductApi {

    private static final Logger log = LoggerFactory.getLogger(ProductApi.class);

    private ProductApi() {
    }

    //========== Product ==========

    public static List<BaseMap> fetchProducts(PfxClient client, Criterion fetchCriteria, List<String> sortBy) throws PfxClientException {
        // Unlike the metadata fetchers, this passes sortBy through to the GeneralApi.fetch
        // overload that accepts it.
        return GeneralApi.fetch(client, "P", fetchCriteria, sortBy);
    }

    //========== Product AM ==========

    public static List<BaseMap> fetchProductMetas(PfxClient client, Criterion criteria) throws PfxClientException {
        return GeneralApi.fetch(client, "PAM", criteria);
    }

    //========== Product Extension AM ==========

    public static List<BaseMap> fetchProductExtensionMetas(PfxClient client, Criterion criteria) throws PfxClientException {
        return GeneralApi.fetch(client, "PXAM", criteria);
    }

    //========== Product Extension ==========

    public static Map<String, BaseMap> fetchProductExtensions(PfxClient client) throws PfxClientException {
        // Extensions are read from the "productextension" configuration setting, keyed by string,
        // rather than through a type-code fetch.
        return ConfigurationApi.fetchSettingAsMap(client, "productextension");
    }

    public static Long massEditProduct(PfxClient client, List<MassEditItem> nameValuePairs, Criterion criteria) throws PfxClientException {
        // Any Criterion is accepted here without a guard, unlike the extension variants below.
        return GeneralApi.massUpdate(client, "P", nameValuePairs, criteria);
    }

    public static Long massDeleteProduct(PfxClient client, Criterion criteria) throws PfxClientException {
        return GeneralApi.massDelete(client, "P", criteria);
    }

    public static Long massEditProductExtension(PfxClient client, List<MassEditItem> nameValuePairs, CriteriaList criteria) throws PfxClientException {
        // A null CriteriaList is rejected with an unchecked IllegalArgumentException, while a list
        // that lacks a name is rejected below with the checked PfxClientException.
        if (criteria == null) {
            String msg = "Criteria too dangerous, not supported. At least PX name must be specified in the criteria";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // Not necessary but a bit safer against mistakes
        String pxName = null;
        // Scans the top-level "criteria" list for the first entry whose fieldName is "name" and
        // whose value is a String. For example, {fieldName:"name", value:"Colors"} passes, but a
        // name given as a number does not count.
        for (Criterion criterion : (List<Criterion>) criteria.getListValue("criteria")) {
            Object value = criterion.get("value");
            if ("name".equals(criterion.getStringValue("fieldName")) && value instanceof String) {
                    pxName = (String) value;
                    break;
            }
        }

        // The found name serves only this check; the request below still sends the whole criteria
        // list unchanged.
        if (pxName == null) {
            String msg = "Criteria too dangerous, not supported. PX name must be specified in the criteria";
            log.error(msg);
            throw new PfxClientException(msg);
        }

        return GeneralApi.massUpdate(client, "PX", nameValuePairs, criteria);
    }

    public static Long massDeleteProductExtension(PfxClient client, CriteriaList criteria) throws PfxClientException {
        if (criteria == null) {
            String msg = "Criteria too dangerous, not supported. At least PX name must be specified in the criteria";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }

        // Not necessary but a bit safer against mistakes
        String pxName = null;
        // Same check as in massEditProductExtension, so a mass delete also requires a string name
        // criterion.
        for (Criterion criterion : (List<Criterion>) criteria.getListValue("criteria")) {
            Object value = criterion.get("value");
            if ("name".equals(criterion.getStringValue("fieldName")) && value instanceof String) {
                    pxName = (String) value;
                    break;
            }
        }

        if (pxName == null) {
            String msg = "Criteria too dangerous, not supported. PX name must be specified in the criteria";
            log.error(msg);
            throw new PfxClientException(msg);
        }

        return GeneralApi.massDelete(client, "PX", criteria);
    }

}
