/*
 * The stand-in for the Pfx server: the in-memory data of one partition and every endpoint that
 * works on it (generic records and their criteria, settings, KV and lookup tables, price grids and
 * lists, quotes, contracts, datamarts, formulas, uploads, files). It is no copy of the real server
 * and does no pricing: a formula's results are the inputs it was given, a price list holds only the
 * items stored for it, a file is text made from the object (no real PDF, XLS or DOCX), roll-ups and
 * data loads are only listed, and nothing outlives the process.
 */
package net.galsazo.stub;

import static net.galsazo.stub.PfxStandIn.envelope;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import net.galsazo.stub.PfxStandIn.PfxError;
import net.galsazo.stub.PfxStandIn.Reply;

@SuppressWarnings("unchecked")
class Partition {

    private static final List<String> SYSTEM_FIELDS = List.of("id", "typedId", "version", "createDate", "lastUpdateDate");
    private static final Map<String, String> FILE_MANAGERS = Map.of("quotemanager", "Q", "contractmanager", "CT",
            "pricegridmanager", "PG", "pricelistmanager", "PL", "rebateagreement", "RBA");

    private final Map<String, Map<Long, Map<String, Object>>> records = new HashMap<>();
    private final Map<String, String> settings = new HashMap<>();
    private final Map<String, List<String>> kvKeys = new LinkedHashMap<>();
    private final Map<String, List<Map<String, Object>>> kvRows = new HashMap<>();
    private final Map<String, List<Map<String, Object>>> sourceRows = new HashMap<>();
    private final Set<String> uploadSlots = new HashSet<>();
    private long nextId = 1;

    synchronized Reply handle(String endpoint, List<String> args, Map<String, String> query, Object body, String contentType) {
        String arg = args.isEmpty() ? "" : args.get(0);
        boolean batch = args.size() > 1 && "batch".equals(args.get(1));
        Map<String, Object> request = map(body);
        Map<String, Object> data = map(request.get("data"));
        switch (endpoint) {
            // ===== generic records =====
            case "fetch":
                return fetch(all(arg), request, null);
            case "add":
                return one(add(arg, data));
            case "update":
                return one(change(find(str(data.get("typedId"))), data));
            case "delete":
                if (batch) {
                    return body instanceof List ? batch(body, item -> remove(arg, map(item.get("data"))))
                            : count(removeAll(all(arg), data.get("filterCriteria")));
                }
                return one(arg.contains(".") ? remove(find(arg)) : remove(arg, data));
            case "integrate":
                return batch(body, item -> upsert(arg, map(item.get("data")), null));
            case "loaddata":
                return loadData(arg, data);
            case "massedit":
                return count(massEdit(all(arg), data));

            // ===== settings and KV tables =====
            case "configurationmanager.set":
                settings.put(arg, str(data.get("content")));
                return one(data);
            case "configurationmanager.get":
                return ok(settings.containsKey(arg) ? Arrays.asList(settings.get(arg)) : List.of());
            case "kvservice.createtable":
                if (kvKeys.containsKey(arg)) {
                    throw new PfxError(400, -4, "KV table exists: " + arg);
                }
                kvKeys.put(arg, ((List<Object>) data.getOrDefault("keys", List.of())).stream()
                        .map(k -> k instanceof Map ? str(((Map<?, ?>) k).get("name")) : str(k)).collect(Collectors.toList()));
                kvRows.put(arg, new ArrayList<>());
                return ok(List.of(arg));
            case "kvservice.loaddata":
                List<Map<String, Object>> kvTable = kvTable(arg);
                for (Map<String, Object> row : rows(data)) {
                    kvTable.removeIf(old -> kvKeys.get(arg).stream().allMatch(k -> same(old.get(k), row.get(k))));
                    kvTable.add(row);
                }
                return ok(List.of(String.valueOf(kvTable.size())));
            case "kvservice.droptable":
                kvTable(arg);
                kvKeys.remove(arg);
                kvRows.remove(arg);
                return ok(List.of(arg));
            case "kvservice.listtables":
                return ok(new ArrayList<>(kvKeys.keySet()));

            // ===== lookup tables, price grids, price lists =====
            case "lookuptablemanager.fetch":
                return fetch(valuesOf(arg), request, null);
            case "lookuptablemanager.integrate": {
                Map<String, Object> table = get("LT", arg);
                return batch(body, item -> {
                    Map<String, Object> value = new LinkedHashMap<>(map(item.get("data")));
                    value.put("lookupTableId", table.get("id"));
                    value.put("lookupTableTypedId", table.get("typedId"));
                    return upsert("LTV", value, null);
                });
            }
            case "lookuptablemanager.delete":
                if (batch) {
                    return count(removeAll(valuesOf(arg), data.get("filterCriteria")));
                }
                Map<String, Object> removedTable = remove("LT", data);
                table("LTV").values().removeIf(v -> same(v.get("lookupTableId"), removedTable.get("id")));
                return one(removedTable);
            case "lookuptablemanager.massedit":
                return count(massEdit(valuesOf(arg), data));
            case "pricegridmanager.fetch":
                return fetch(itemsOf("PG", arg, "PGI", "priceGridId"), request, null);
            case "pricelistmanager.add":
                return one(add("PL", data));
            case "pricelistmanager.fetch":
                return fetch(itemsOf("PL", arg, "PLI", "pricelistId"), request, null);
            case "pricelistmanager.submit":
                return one(change(get("PL", arg), Map.of("status", "SUBMITTED")));
            case "manualpricelistmanager.add":
                return one(add("MPL", data));
            case "manualpricelistmanager.fetch":
                return fetch(itemsOf("MPL", arg, "MPLI", "pricelistId"), request, null);

            // ===== quotes and contracts =====
            case "quotemanager.save":
                return one(save("Q", "P-", map(data.get("quote"))));
            case "contractmanager.save":
                return one(save("CT", "C-", map(data.get("contract"))));
            case "quotemanager.fetch":
                return ok(all("Q").stream().filter(q -> arg.equals(q.get("uniqueName"))).collect(Collectors.toList()));
            case "contractmanager.fetch":
                return ok(all("CT").stream().filter(c -> arg.equals(c.get("uniqueName"))).collect(Collectors.toList()));
            case "quotemanager.addproducts":
                return one(addLineItems(document("Q", map(data.get("quote"))), (List<Object>) data.get("skus"), data.get("parent")));
            case "contractmanager.additems":
                return one(addLineItems(document("CT", map(data.get("contract"))), (List<Object>) data.get("contractTermTypes"), data.get("parent")));
            case "quotemanager.submit":
                return one(change(document("Q", map(data.get("quote"))), Map.of("status", "SUBMITTED")));
            case "contractmanager.submit":
                return one(change(document("CT", map(data.get("contract"))), Map.of("status", "SUBMITTED")));

            // ===== datamarts =====
            case "datamart.loaddata":
                return ok(List.of(String.valueOf(load(arg, rows(data), (List<String>) data.get("header")))));
            case "datamart.fetch":
                return fetch(sourceRows(arg), request, query.get("output"));
            case "datamart.getfcs":
                return ok(all(arg));
            case "datamart.query":
                return query(request, map(data.get("query")));
            case "datamart.importfile":
                return importFile(arg, args.get(1), (byte[]) body, contentType);
            case "datamart.getrollups":
                return ok(all(PfxStandIn.ROLLUP_TYPE_CODE));
            case "datamart.getdataloads":
                return ok(all("DMDL"));
            case "datamart.deletefc": {
                Map<String, Object> source = remove(arg, data);
                sourceRows.remove(str(source.get("uniqueName")));
                return one(source);
            }

            // ===== formulas =====
            case "formulamanager.executeformula": {
                if (all("F").stream().noneMatch(f -> arg.equals(f.get("uniqueName")))) {
                    throw new PfxError(404, -1, "Unknown logic: " + arg);
                }
                List<Map<String, Object>> results = results(data);
                String output = query.get("output");
                if (output == null) {
                    return ok(results);
                }
                return new Reply(null, "application/octet-stream",
                        "Template: " + query.get("templateName") + "\n" + json(results), arg + "." + output);
            }
            case "formulamanager.testexec":
            case "workflowbuildermanager.testexec":
                return ok(results(data));
            case "formulamanager.testparams":
                return one(data);
            case "formulamanager.debug": {
                Map<String, Object> debug = new LinkedHashMap<>(data);
                debug.put("method", arg);
                return one(debug);
            }
            case "formulamanager.delete":
            case "workflowbuildermanager.delete":
                return one(remove(find(arg)));

            // ===== uploads, admin, preferences, roles, e-mail templates =====
            case "uploadmanager.newuploadslot": {
                String slot = UUID.randomUUID().toString();
                uploadSlots.add(slot);
                return one(Map.of("id", slot));
            }
            case "uploadmanager.deleteslot":
                if (!uploadSlots.remove(arg)) {
                    throw new PfxError(404, -1, "Unknown upload slot: " + arg);
                }
                return ok(List.of(arg));
            case "admin.canceljst":
                return one(change(get("JST", arg), Map.of("status", "CANCELLED")));
            case "prefmanager.delete": {
                Map<String, Object> match = new LinkedHashMap<>(data);
                match.put("type", arg);
                return one(remove("PREF", match));
            }
            case "accountmanager.deletebusinessrole":
                return one(remove("BR", data));
            case "emailtemplatemanager.testexec": {
                Map<String, Object> config = new LinkedHashMap<>(map(data.get("config")));
                config.put("approvable", find(str(config.get("approvableTypedId"))));
                return one(config);
            }
            default:
                String[] file = endpoint.split("\\.fetch", 2);
                if (file.length == 2 && FILE_MANAGERS.containsKey(file[0]) && List.of("pdf", "xls", "docx").contains(file[1])) {
                    Map<String, Object> object = arg.contains(".") ? find(arg) : get(FILE_MANAGERS.get(file[0]), arg);
                    Object name = object.get("uniqueName") != null ? object.get("uniqueName") : object.get("id");
                    return new Reply(null, "application/octet-stream",
                            "Template: " + query.get("templateName") + "\n" + json(object), name + "." + file[1]);
                }
                throw new PfxError(404, -1, "Unknown endpoint: " + endpoint);
        }
    }

    // ===== answers =====

    private static Reply ok(List<?> data) {
        return Reply.json(envelope(0, data));
    }

    private static Reply one(Object item) {
        return ok(Arrays.asList(item));
    }

    private static Reply count(int count) {
        return ok(List.of(String.valueOf(count)));
    }

    /** One answer per element of an array body, each as a single request would get it. */
    private static Reply batch(Object body, Function<Map<String, Object>, Object> each) {
        if (!(body instanceof List)) {
            throw new PfxError(400, -4, "A batch needs an array body");
        }
        List<Object> answers = new ArrayList<>();
        for (Object item : (List<Object>) body) {
            try {
                answers.add(envelope(0, Arrays.asList(each.apply(map(item)))));
            } catch (PfxError e) {
                answers.add(e.answer());
            }
        }
        return Reply.json(answers);
    }

    /** Filters, sorts and pages rows by the request's data criteria, sortBy, startRow/endRow and valueFields or resultFields. */
    private static Reply fetch(List<Map<String, Object>> rows, Map<String, Object> request, String output) {
        List<Map<String, Object>> matches = select(rows, request.get("data"));
        List<String> sortBy = (List<String>) request.get("sortBy");
        if (sortBy != null) {
            Comparator<Map<String, Object>> order = (a, b) -> 0;
            for (String field : sortBy) {
                order = order.thenComparing(r -> r.get(field), Partition::compareNullsFirst);
            }
            matches.sort(order);
        }
        int total = matches.size();
        int start = Math.min(number(request.get("startRow"), 0), total);
        int end = Math.max(start, Math.min(number(request.get("endRow"), total), total));
        List<String> valueFields = (List<String>) request.get("valueFields");
        List<String> resultFields = (List<String>) request.get("resultFields");
        List<Object> page = new ArrayList<>();
        for (Map<String, Object> row : matches.subList(start, end)) {
            if (valueFields != null) {
                page.add(valueFields.size() == 1 ? row.get(valueFields.get(0)) : valueFields.stream().map(row::get).toList());
            } else if (resultFields != null) {
                Map<String, Object> projected = new LinkedHashMap<>();
                resultFields.forEach(f -> projected.put(f, row.get(f)));
                page.add(projected);
            } else {
                page.add(row);
            }
        }
        if ("csv".equals(output)) {
            List<String> header = resultFields != null ? resultFields
                    : matches.isEmpty() ? List.of() : new ArrayList<>(matches.get(0).keySet());
            StringBuilder csv = new StringBuilder(String.join(",", header)).append('\n');
            for (Object row : page) {
                csv.append(header.stream().map(h -> String.valueOf(((Map<?, ?>) row).get(h))).collect(Collectors.joining(","))).append('\n');
            }
            return new Reply(null, "text/csv; charset=utf-8", csv.toString(), null);
        }
        Map<String, Object> answer = envelope(0, page);
        Map<String, Object> response = (Map<String, Object>) answer.get("response");
        response.put("startRow", start);
        response.put("endRow", end);
        response.put("totalRows", total);
        return Reply.json(answer);
    }

    // ===== records =====

    private Map<Long, Map<String, Object>> table(String typeCode) {
        return records.computeIfAbsent(typeCode, t -> new LinkedHashMap<>());
    }

    private List<Map<String, Object>> all(String typeCode) {
        return new ArrayList<>(table(typeCode).values());
    }

    /** The record of that type code and id, else 404. */
    private Map<String, Object> get(String typeCode, String id) {
        Map<String, Object> record = id.matches("\\d+") ? table(typeCode).get(Long.parseLong(id)) : null;
        if (record == null) {
            throw new PfxError(404, -1, "Unknown " + typeCode + " record: " + id);
        }
        return record;
    }

    /** The record of a typed id such as "42.P", else 404. */
    private Map<String, Object> find(String typedId) {
        int dot = typedId == null ? -1 : typedId.indexOf('.');
        if (dot < 0) {
            throw new PfxError(404, -1, "Unknown record: " + typedId);
        }
        return get(typedId.substring(dot + 1), typedId.substring(0, dot));
    }

    private Map<String, Object> add(String typeCode, Map<String, Object> values) {
        String required = "P".equals(typeCode) ? "sku" : "C".equals(typeCode) ? "customerId" : null;
        if (required != null && (values.get(required) == null || "".equals(values.get(required)))) {
            throw new PfxError(400, -4, required + " is required", List.of(Map.of(required, Map.of("errorMessage", "required"))));
        }
        long id = nextId++;
        Map<String, Object> record = new LinkedHashMap<>(values);
        String now = Instant.now().toString();
        record.put("id", id);
        record.put("typedId", id + "." + typeCode);
        record.put("version", 0);
        record.put("createDate", now);
        record.put("lastUpdateDate", now);
        table(typeCode).put(id, record);
        return record;
    }

    private static Map<String, Object> change(Map<String, Object> record, Map<String, Object> values) {
        values.forEach((field, value) -> {
            if (!SYSTEM_FIELDS.contains(field)) {
                record.put(field, value);
            }
        });
        record.put("version", ((Number) record.get("version")).intValue() + 1);
        record.put("lastUpdateDate", Instant.now().toString());
        return record;
    }

    private Map<String, Object> remove(Map<String, Object> record) {
        String typedId = str(record.get("typedId"));
        table(typedId.substring(typedId.indexOf('.') + 1)).remove(((Number) record.get("id")).longValue());
        return record;
    }

    /** Removes the first record of the type whose fields equal every field of the item, else 404. */
    private Map<String, Object> remove(String typeCode, Map<String, Object> item) {
        for (Map<String, Object> record : all(typeCode)) {
            if (item.entrySet().stream().allMatch(e -> same(record.get(e.getKey()), e.getValue()))) {
                return remove(record);
            }
        }
        throw new PfxError(404, -1, "No " + typeCode + " record matches " + item);
    }

    private int removeAll(List<Map<String, Object>> rows, Object criteria) {
        List<Map<String, Object>> matches = select(rows, criteria);
        matches.forEach(this::remove);
        return matches.size();
    }

    /** Updates the record with the same business key (or join fields), else adds one. */
    private Map<String, Object> upsert(String typeCode, Map<String, Object> values, List<String> joinFields) {
        List<String> key = joinFields != null ? joinFields : businessKey(typeCode, values);
        if (!key.isEmpty()) {
            for (Map<String, Object> record : all(typeCode)) {
                if (key.stream().allMatch(k -> values.get(k) != null && same(record.get(k), values.get(k)))) {
                    return change(record, values);
                }
            }
        }
        return add(typeCode, values);
    }

    private static List<String> businessKey(String typeCode, Map<String, Object> values) {
        switch (typeCode) {
            case "P":
                return List.of("sku");
            case "C":
                return List.of("customerId");
            case "PX":
                return List.of("name", "sku");
            case "CX":
                return List.of("name", "customerId");
            case "LTV":
                if (values.containsKey("name")) {
                    return List.of("lookupTableId", "name");
                }
                List<String> keys = new ArrayList<>(List.of("lookupTableId"));
                for (int i = 1; i <= 6; i++) {
                    if (values.containsKey("key" + i)) {
                        keys.add("key" + i);
                    }
                }
                return keys;
            default:
                return values.containsKey("uniqueName") ? List.of("uniqueName") : values.containsKey("name") ? List.of("name") : List.of();
        }
    }

    private Reply loadData(String typeCode, Map<String, Object> data) {
        List<String> joinFields = (List<String>) map(data.get("options")).get("joinFields");
        List<Object> ids = new ArrayList<>();
        List<Object> failures = new ArrayList<>();
        for (Map<String, Object> row : rows(data)) {
            try {
                ids.add(upsert(typeCode, row, joinFields).get("id"));
            } catch (PfxError e) {
                failures.add(Map.of("row", ids.size() + failures.size() + 1, "message", e.getMessage()));
            }
        }
        if (!failures.isEmpty()) {
            throw new PfxError(400, -4, failures);
        }
        return ok(ids);
    }

    private static int massEdit(List<Map<String, Object>> rows, Map<String, Object> data) {
        List<Map<String, Object>> edits = (List<Map<String, Object>>) data.getOrDefault("massEditRecords", List.of());
        for (Map<String, Object> edit : edits) {
            if (!"=".equals(edit.get("massEditOperator"))) {
                throw new PfxError(400, -4, "Unsupported mass edit operator: " + edit.get("massEditOperator"));
            }
        }
        Map<String, Object> values = new LinkedHashMap<>();
        edits.forEach(e -> values.put(str(e.get("fieldName")), e.get("fieldValue")));
        List<Map<String, Object>> matches = select(rows, data.get("filterCriteria"));
        matches.forEach(row -> change(row, values));
        return matches.size();
    }

    private List<Map<String, Object>> valuesOf(String lookupTableId) {
        return itemsOf("LT", lookupTableId, "LTV", "lookupTableId");
    }

    /** The records of itemType whose parentField holds the id of an existing parent record. */
    private List<Map<String, Object>> itemsOf(String parentType, String parentId, String itemType, String parentField) {
        Object id = get(parentType, parentId).get("id");
        return all(itemType).stream().filter(r -> same(r.get(parentField), id)).collect(Collectors.toList());
    }

    private List<Map<String, Object>> kvTable(String name) {
        List<Map<String, Object>> rows = kvRows.get(name);
        if (rows == null) {
            throw new PfxError(404, -1, "Unknown KV table: " + name);
        }
        return rows;
    }

    // ===== quotes and contracts =====

    /** The quote or contract named by typedId or uniqueName, else null. */
    private Map<String, Object> documentOrNull(String typeCode, Map<String, Object> document) {
        for (Map<String, Object> record : all(typeCode)) {
            if (document.get("typedId") != null && document.get("typedId").equals(record.get("typedId"))
                    || document.get("uniqueName") != null && document.get("uniqueName").equals(record.get("uniqueName"))) {
                return record;
            }
        }
        return null;
    }

    private Map<String, Object> document(String typeCode, Map<String, Object> document) {
        Map<String, Object> record = documentOrNull(typeCode, document);
        if (record == null) {
            throw new PfxError(404, -1, "Unknown " + typeCode + ": " + document.get("uniqueName"));
        }
        return record;
    }

    private Map<String, Object> save(String typeCode, String namePrefix, Map<String, Object> document) {
        Map<String, Object> record = documentOrNull(typeCode, document);
        if (record != null) {
            return change(record, document);
        }
        record = add(typeCode, document);
        record.put("uniqueName", namePrefix + record.get("id"));
        record.put("status", "DRAFT");
        record.putIfAbsent("lineItems", new ArrayList<>());
        return record;
    }

    /** Appends one line item per element (a sku with inputs, or a contract term type) under the parent. */
    private static Map<String, Object> addLineItems(Map<String, Object> document, List<Object> items, Object parent) {
        List<Object> lineItems = (List<Object>) document.computeIfAbsent("lineItems", k -> new ArrayList<>());
        for (Object item : items == null ? List.of() : items) {
            Map<String, Object> lineItem = new LinkedHashMap<>();
            lineItem.put("lineId", String.valueOf(lineItems.size() + 1));
            lineItem.put("parent", parent);
            if (item instanceof Map) {
                lineItem.putAll((Map<String, Object>) item);
            } else {
                lineItem.put("contractTermType", item);
            }
            lineItems.add(lineItem);
        }
        return change(document, Map.of());
    }

    // ===== datamarts =====

    private List<Map<String, Object>> sourceRows(String name) {
        List<Map<String, Object>> rows = sourceRows.get(name);
        if (rows == null) {
            throw new PfxError(404, -1, "Unknown data source: " + name);
        }
        return rows;
    }

    /** Appends rows to the named data source (a DMDS record), creating it on first use. */
    private int load(String source, List<Map<String, Object>> rows, List<String> header) {
        if (all("DMDS").stream().noneMatch(ds -> source.equals(ds.get("uniqueName")))) {
            Map<String, Object> dataSource = new LinkedHashMap<>();
            dataSource.put("uniqueName", source);
            dataSource.put("fields", header.stream().map(h -> Map.of("name", h)).collect(Collectors.toList()));
            add("DMDS", dataSource);
        }
        sourceRows.computeIfAbsent(source, s -> new ArrayList<>()).addAll(rows);
        return rows.size();
    }

    /** The distinct values of the projected field of the source rows under the filter, sorted, from start on, at most limit. */
    private Reply query(Map<String, Object> request, Map<String, Object> query) {
        String source = str(query.get("source"));
        String field = map(query.get("projections")).keySet().iterator().next();
        Set<Object> values = new TreeSet<>(Partition::compareNullsFirst);
        select(sourceRows(source.substring(source.indexOf('.') + 1)), query.get("filter")).forEach(row -> values.add(row.get(field)));
        List<Object> distinct = new ArrayList<>(values);
        int start = Math.min(number(request.get("start"), 0), distinct.size());
        int end = Math.min(start + number(request.get("limit"), distinct.size()), distinct.size());
        return ok(distinct.subList(start, end).stream().map(v -> Collections.singletonMap(field, v)).collect(Collectors.toList()));
    }

    private Reply importFile(String slot, String typedId, byte[] body, String contentType) {
        if (!uploadSlots.contains(slot)) {
            throw new PfxError(404, -1, "Unknown upload slot: " + slot);
        }
        Map<String, Object> dataSource = find(typedId);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        String part = new String(body, StandardCharsets.UTF_8).split(boundary, 3)[1];
        String content = part.substring(part.indexOf("\r\n\r\n") + 4, part.lastIndexOf("\r\n"));
        String[] lines = content.split("\n");
        List<String> header = Arrays.asList(lines[0].split(","));
        List<List<Object>> rows = new ArrayList<>();
        for (int i = 1; i < lines.length; i++) {
            rows.add(new ArrayList<>(Arrays.asList((Object[]) lines[i].split(",", -1))));
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("header", header);
        data.put("data", rows);
        int count = load(str(dataSource.get("uniqueName")), rows(data), header);
        return one(Map.of("dataSource", typedId, "importedRows", count));
    }

    // ===== helpers =====

    /** One {resultName, result} per input entry. */
    private static List<Map<String, Object>> results(Map<String, Object> inputs) {
        List<Map<String, Object>> results = new ArrayList<>();
        inputs.forEach((name, value) -> {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("resultName", name);
            result.put("result", value);
            results.add(result);
        });
        return results;
    }

    /** The rows of data.data as maps keyed by data.header. */
    private static List<Map<String, Object>> rows(Map<String, Object> data) {
        List<String> header = (List<String>) data.get("header");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (List<Object> values : (List<List<Object>>) data.getOrDefault("data", List.of())) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 0; i < header.size() && i < values.size(); i++) {
                row.put(header.get(i), values.get(i));
            }
            rows.add(row);
        }
        return rows;
    }

    /** The rows that match; the criteria are checked even when there are no rows. */
    private static List<Map<String, Object>> select(List<Map<String, Object>> rows, Object criteria) {
        matches(new HashMap<>(), criteria);
        return rows.stream().filter(r -> matches(r, criteria)).collect(Collectors.toList());
    }

    /** Evaluates AdvancedCriteria JSON: and/or over "criteria", else one field operator. */
    private static boolean matches(Map<String, Object> row, Object criteria) {
        if (!(criteria instanceof Map) || ((Map<?, ?>) criteria).isEmpty()) {
            return true;
        }
        Map<String, Object> c = (Map<String, Object>) criteria;
        String operator = str(c.get("operator"));
        if ("and".equals(operator) || "or".equals(operator)) {
            // every criterion is evaluated, so an unknown operator fails whatever comes before it
            List<Boolean> results = ((List<Object>) c.getOrDefault("criteria", List.of())).stream().map(x -> matches(row, x)).toList();
            return "and".equals(operator) ? !results.contains(false) : results.contains(true);
        }
        Object field = row.get(str(c.get("fieldName")));
        Object value = c.get("value");
        String text = field == null ? null : String.valueOf(field);
        String lower = text == null ? null : text.toLowerCase();
        String pattern = value == null ? "" : String.valueOf(value);
        switch (operator == null ? "" : operator) {
            case "equals": return same(field, value);
            case "notEqual": return !same(field, value);
            case "greaterThan": return field != null && compare(field, value) > 0;
            case "lessThan": return field != null && compare(field, value) < 0;
            case "greaterOrEqual": return field != null && compare(field, value) >= 0;
            case "lessOrEqual": return field != null && compare(field, value) <= 0;
            case "isNull": return field == null;
            case "notNull": return field != null;
            case "inSet": return ((Collection<Object>) value).stream().anyMatch(v -> same(field, v));
            case "notInSet": return ((Collection<Object>) value).stream().noneMatch(v -> same(field, v));
            case "contains": return text != null && text.contains(pattern);
            case "startsWith": return text != null && text.startsWith(pattern);
            case "endsWith": return text != null && text.endsWith(pattern);
            case "notContains": return text == null || !text.contains(pattern);
            case "notStartsWith": return text == null || !text.startsWith(pattern);
            case "notEndsWith": return text == null || !text.endsWith(pattern);
            case "iContains": return lower != null && lower.contains(pattern.toLowerCase());
            case "iStartsWith": return lower != null && lower.startsWith(pattern.toLowerCase());
            case "iEndsWith": return lower != null && lower.endsWith(pattern.toLowerCase());
            case "iNotContains": return lower == null || !lower.contains(pattern.toLowerCase());
            case "iNotStartsWith": return lower == null || !lower.startsWith(pattern.toLowerCase());
            case "iNotEndsWith": return lower == null || !lower.endsWith(pattern.toLowerCase());
            default: throw new PfxError(400, -4, "Unknown criteria operator: " + operator);
        }
    }

    /** Numbers compare as numbers, anything else as text. */
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    private static int compareNullsFirst(Object a, Object b) {
        return a == null || b == null ? Boolean.compare(a != null, b != null) : compare(a, b);
    }

    private static boolean same(Object a, Object b) {
        return a == null || b == null ? a == b : compare(a, b) == 0;
    }

    private static int number(Object value, int orElse) {
        return value instanceof Number ? ((Number) value).intValue() : orElse;
    }

    private static Map<String, Object> map(Object value) {
        return value instanceof Map ? (Map<String, Object>) value : new LinkedHashMap<>();
    }

    private static String str(Object value) {
        return value == null ? null : String.valueOf(value);
    }

    private static String json(Object value) {
        try {
            return PfxStandIn.JSON.writerWithDefaultPrettyPrinter().writeValueAsString(value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
