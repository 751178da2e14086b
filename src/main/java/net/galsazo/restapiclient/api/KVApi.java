package net.galsazo.restapiclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;
import net.galsazo.restapiclient.PfxClientException;
import net.galsazo.restapiclient.model.BaseMap;
import net.galsazo.restapiclient.model.BaseRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers for the "kvservice." REST services. Every method posts to a path built from the
 * service name and the table name.
 */
public class KVApi {
	
	private static final Logger log = LoggerFactory.getLogger(KVApi.class);
	
	/**
	 * Create a KV table.
	 *
	 * @param client PfxClient instance
	 * @param tableName Name of the KV table to create
	 * @param keys List of keys the table should have
	 * @return AppServer response
	 * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
	 */
	public static BaseMap createTable(PfxClient client, String tableName, List<Map> keys) throws PfxClientException {
		BaseMap data = new BaseMap();
		data.put("keys", keys);

		BaseRequest request = new BaseRequest(data);
		log.info("Creating KV table {}", tableName);
		return client.post("kvservice.createtable/" + tableName, request);
	}
	
	/**
	 * Drop a KV table.
	 *
	 * @param client PfxClient instance
	 * @param tableName Name of the KV table to drop
	 * @return AppServer response
	 * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
	 */
	public static BaseMap dropTable(PfxClient client, String tableName) throws PfxClientException {
		// Drop and list send a request with no data.
		BaseRequest request = new BaseRequest(null);
		log.info("Dropping KV table {}", tableName);
		return client.post("kvservice.droptable/" + tableName, request);
	}

	/**
	 * Loads rows into a KV table in batches.
	 *
	 * @param client    PfxClient instance
	 * @param tableName Name of the KV table to load
	 * @param rows      Records to load given as the list of rows.
	 * @param header    Names of the headers.
	 * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
	 */
	@SuppressWarnings("unchecked")
	public static void loadData(PfxClient client, String tableName, List<List<Object>> rows, List<String> header) throws PfxClientException {
		BaseMap data = new BaseMap();
		data.put("header", header);

		// The request wraps the same data map, so putting each batch into data below changes what
		// the next post sends.
		BaseRequest request = new BaseRequest(data);

		List<List<Object>> batch = new ArrayList<List<Object>>();
		int i=0;

		log.info(String.format("%s: loading data to '%s'", client.getPartition(), tableName));
		for (List<Object> row: rows) {
            batch.add(row);
            i++;

            // Sends at GeneralApi.BATCH_SIZE rows or at the last row, as GeneralApi.integrate
            // does. An empty rows list sends nothing.
            if (batch.size() == GeneralApi.BATCH_SIZE || rows.size() == i) {
                data.put("data", batch);
                client.post("kvservice.loaddata/" + tableName, request);
                log.info(String.format("%s: %d records were loaded", client.getPartition(), rows.size()));
                // The batch list sits in the request by reference, so it is cleared only after
                // post returns and is then refilled for the next batch.
                batch.clear();
            }
        }
	}

	/**
	 * List KV tables.
	 *
	 * @param client PfxClient instance
	 * @return List of table names
	 * @throws PfxClientException This Exception is thrown, if the called API service fails or returns wrong data.
	 */
	@SuppressWarnings("unchecked")
	public static List<String> listTables(PfxClient client) throws PfxClientException {
		BaseRequest request = new BaseRequest(null);
		log.info("Listing KV tables {}");
		BaseMap responseMap = client.post("kvservice.listtables", request);
		return responseMap == null ? null : responseMap.getListValue("data");
	}
}
