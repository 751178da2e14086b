/*
 * Static helpers for contract endpoints on the server reached through a PfxClient. The plain
 * fetch, delete, add and update calls pass one of four type codes ("CT", "CTT", "CTTAM", "CTAM")
 * to GeneralApi. The by-name fetch, save, submit and addItems calls build their own request bodies
 * and run them through CallWrapper against "contractmanager.*" paths. No state is shared besides
 * the logger, so calls can be made in any order.
 */
package net.galsazo.restapiclient.api;

import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.calls.CallWrapper;
import net.galsazo.restapiclient.criteria.Criterion;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class ContractApi {
    private static final Logger log = LoggerFactory.getLogger(ContractApi.class);

    /**
     * Body key under which save, submit and addItems place the caller's contract map.
     */
    private static final String FIELD_CONTRACT = "contract";

    /**
     * Body key for the parent value that addItems sends next to the contract.
     */
    private static final String FIELD_PARENT = "parent";

    /**
     * Body key holding the item list in addItems.
     */
    private static final String FIELD_CTT = "contractTermTypes";

    /**
     * Overload selected by its Criterion and sort arguments; the single-String overload further
     * down fetches by name through a different endpoint.
     */
    public static List<BaseMap> fetch(PfxClient client, Criterion criterion, List<String> sortBy)
            throws PfxClientException {
        return GeneralApi.fetch(client, "CT", criterion, sortBy);
    }

    /**
     * Identical to the plain fetch apart from the type code handed to GeneralApi; the three
     * sibling fetches differ in the same way.
     */
    public static List<BaseMap> fetchContractTermTypes(PfxClient client, Criterion criterion, List<String> sortBy)
            throws PfxClientException {
        return GeneralApi.fetch(client, "CTT", criterion, sortBy);
    }
 
    public static List<BaseMap> fetchContractTermTypeMetadata(PfxClient client, Criterion criterion, List<String> sortBy)
            throws PfxClientException {
        return GeneralApi.fetch(client, "CTTAM", criterion, sortBy);
    }

    public static List<BaseMap> fetchContractMetadata(PfxClient client, Criterion criterion, List<String> sortBy)
            throws PfxClientException {
        return GeneralApi.fetch(client, "CTAM", criterion, sortBy);
    }

    /**
     * Appends the name directly to the call path and sends no request body (null), then keeps only
     * the first returned element.
     */
    public static BaseMap fetch(PfxClient client, String contractName)
            throws PfxClientException {
        List<BaseMap> contracts = new CallWrapper(client,"contractmanager.fetch/" + contractName, null).execute();
        // A null result and an empty list both end in null, so callers cannot tell those two cases
        // apart.
        if (contracts != null && contracts.size() > 0) {
            return contracts.get(0);
        }
        return null;
    }

    /**
     * Each delete variant passes only its type code and the typed id to GeneralApi; the four
     * differ in nothing else.
     */
    public static BaseMap delete(PfxClient client, String typedId) throws PfxClientException {
        return GeneralApi.delete(client, "CT", typedId);
    }

    public static BaseMap deleteContractTermType(PfxClient client, String typedId) throws PfxClientException {
        return GeneralApi.delete(client, "CTT", typedId);
    }

    public static BaseMap deleteContractTermTypeMetadata(PfxClient client, String typedId) throws PfxClientException {
        return GeneralApi.delete(client, "CTTAM", typedId);
    }

    public static BaseMap deleteContractMetadata(PfxClient client, String typedId) throws PfxClientException {
        return GeneralApi.delete(client, "CTAM", typedId);
    }

    /**
     * Wraps the map as {"contract": contract} inside a BaseRequest. The info log counts a null
     * result as 0, so a missing response is logged rather than thrown here.
     */
    public static List<BaseMap> save(PfxClient client, Map<String, Object> contract) throws PfxClientException {
        BaseMap data = new BaseMap();
        data.put(FIELD_CONTRACT, contract);
        List<BaseMap> contracts = new CallWrapper(client, "contractmanager.save", new BaseRequest(data)).execute();
        log.info(String.format("%s: contract saved with result count = %d ", client.getPartition(), contracts == null ? 0 : contracts.size()));
        return contracts;
    }

    /**
     * Builds the same body shape as save and differs only in the "contractmanager.submit" path and
     * the log text.
     */
    public static List<BaseMap> submit(PfxClient client, Map<String, Object> contract) throws PfxClientException {
        BaseMap data = new BaseMap();
        data.put(FIELD_CONTRACT, contract);
        List<BaseMap> contracts = new CallWrapper(client, "contractmanager.submit", new BaseRequest(data)).execute();
        log.info(String.format("%s: contract submitted with result count = %d ", client.getPartition(), contracts == null ? 0 : contracts.size()));
        return contracts;
    }

    /**
     * The body carries three keys: parent, contract and the raw items list. A null parent or items
     * value is put into the body as it stands, with no check.
     */
    public static List<BaseMap> addItems(PfxClient client, Map<String, Object> contract, List items, String parent) throws PfxClientException {
        BaseMap data = new BaseMap();
        data.put(FIELD_PARENT, parent);
        data.put(FIELD_CONTRACT, contract);
        data.put(FIELD_CTT, items); // ContractTermType
        List<BaseMap> contracts = new CallWrapper(client, "contractmanager.additems", new BaseRequest(data)).execute();
        log.info(String.format("%s: contract item added with result count = %d ", client.getPartition(), contracts == null ? 0 : contracts.size()));
        return contracts;
    }

    /**
     * The add variants pass their type code and the caller's map to GeneralApi unchanged.
     */
    public static BaseMap addContractMetadata(PfxClient client, Map<String, Object> value) throws PfxClientException {
        return GeneralApi.add(client, "CTAM", value);
    }

    public static BaseMap addContractTermTypeMetadata(PfxClient client, Map<String, Object> value) throws PfxClientException {
        return GeneralApi.add(client, "CTTAM", value);
    }

    public static BaseMap addContractTermType(PfxClient client, Map<String, Object> value) throws PfxClientException {
        return GeneralApi.add(client, "CTT", value);
    }

    /**
     * Unlike fetch, add and delete, the update variants pass a path-style code such as
     * "update/CTAM" together with both the old and new maps.
     */
    public static BaseMap updateContractMetadata(PfxClient client, Map<String, Object> oldValue, Map<String, Object> newValue) throws PfxClientException {
        return GeneralApi.update(client, "update/CTAM", oldValue, newValue);
    }

    public static BaseMap updateContractTermTypeMetadata(PfxClient client, Map<String, Object> oldValue, Map<String, Object> newValue) throws PfxClientException {
        return GeneralApi.update(client, "update/CTTAM", oldValue, newValue);
    }

    public static BaseMap updateContractTermType(PfxClient client, Map<String, Object> oldValue, Map<String, Object> newValue) throws PfxClientException {
        return GeneralApi.update(client, "update/CTT", oldValue, newValue);
    }
}
