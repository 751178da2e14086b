/*
 * Static helpers for customer data. Plain fetches and mass operations pass a type code ("C",
 * "CAM", "CXAM", "CX") to GeneralApi, and extension definitions are read from the
 * "customerextension" setting through ConfigurationApi. Both mass operations on "CX" first scan
 * the criteria and refuse to run unless they contain a criterion on field "name" with a String
 * value. Only the "C" mass edit and delete run with whatever criteria they are given. The private
 * constructor keeps the class from being instantiated.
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

@SuppressWarnings("unchecked")
public class CustomerApi {
    private static final Logger log = LoggerFactory.getLogger(CustomerApi.class);

    private CustomerApi() {
    }

    public static List<BaseMap> fetchCustomers(PfxClient client, Criterion criterion, List<String> sortBy)
            throws PfxClientException {
        return GeneralApi.fetch(client, "C", criterion, sortBy);
    }

    /**
     * Uses the two-argument GeneralApi.fetch, so no sort order is sent; the extension-meta fetch
     * below does the same with "CXAM".
     */
    public static List<BaseMap> fetchCustomerMetas(PfxClient client, Criterion criteria) throws PfxClientException {
        return GeneralApi.fetch(client, "CAM", criteria);
    }

    public static List<BaseMap> fetchCustomerExtensionMetas(PfxClient client, Criterion criteria) throws PfxClientException {
        return GeneralApi.fetch(client, "CXAM", criteria);
    }

    public static Map<String, BaseMap> fetchCustomerExtensions(PfxClient client) throws PfxClientException {
        return ConfigurationApi.fetchSettingAsMap(client, "customerextension");
    }

    /**
     * Unlike the extension variants, this passes the criterion straight through with no check on
     * its content.
     */
    public static Long massEditCustomer(PfxClient client, List<MassEditItem> massEditItems, Criterion criteria)
            throws PfxClientException {
        return GeneralApi.massUpdate(client, "C", massEditItems, criteria);
    }

    public static Long massDeleteCustomer(PfxClient client, Criterion criterion) throws PfxClientException {
        return GeneralApi.massDelete(client, "C", criterion);
    }
 
    /**
     * A null criteria is logged and thrown as IllegalArgumentException. A criteria without a name
     * criterion throws PfxClientException. The delete variant below uses PfxClientException for
     * both cases.
     */
    public static Long massEditCustomerExtension(PfxClient client, List<MassEditItem> massEditItems, CriteriaList criteria) throws PfxClientException {
        if (criteria == null) {
            String msg = "Criteria too dangerous, not supported. At least PX name must be specified in the criteria";
            log.error(msg);
            throw new IllegalArgumentException(msg);
        }
        String pxName = null;
        // Only the top-level entries of the "criteria" list are inspected, and the first match
        // stops the scan. For example, {fieldName: "name", value: "X1"} passes, while a name
        // criterion whose value is a list does not.
        for (Criterion criterion : (List<Criterion>)criteria.getListValue("criteria")) {
            Object value = criterion.get("value");
            if ("name".equals(criterion.getStringValue("fieldName")) && value instanceof String) {
                pxName = (String)value;
                break;
            }
        }
        // The found name is used only as a gate; the whole criteria object, not the name, is what
        // gets sent.
        if (pxName == null) {
            String msg = "Criteria too dangerous, not supported. PX name must be specified in the criteria";
            throw new PfxClientException(msg);
        }
        return GeneralApi.massUpdate(client, "CX", massEditItems, criteria);
    }

    /**
     * Same guard as the mass edit above, except that null criteria raise PfxClientException and
     * nothing is logged.
     */
    public static Long massDeleteCustomerExtension(PfxClient client, CriteriaList criteria) throws PfxClientException {
        if (criteria == null) {
            String msg = "Criteria too dangerous, not supported. At least PX name must be specified in the criteria";
            throw new PfxClientException(msg);
        }
        String pxName = null;
        for (Criterion criterion : (List<Criterion>)criteria.getListValue("criteria")) {
            Object value = criterion.get("value");
            if ("name".equals(criterion.getStringValue("fieldName")) && value instanceof String) {
                pxName = (String)value;
                break;
            }
        }
        if (pxName == null) {
            String msg = "Criteria too dangerous, not supported. PX name must be specified in the criteria";
            throw new PfxClientException(msg);
        }
        // Reached only after a String-valued name criterion was found.
        return GeneralApi.massDelete(client, "CX", criteria);
    }

}
