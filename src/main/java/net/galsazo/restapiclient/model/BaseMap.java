/*
 * A string-keyed map, kept in insertion order, that holds request and criteria data. Its typed
 * readers return null instead of throwing when a key is missing or its value has another type. The
 * numeric readers accept several number types and convert between them.
 */
package net.galsazo.restapiclient.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.ImmutableList;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.galsazo.restapiclient.PfxClient;

public class BaseMap extends LinkedHashMap<String, Object> {

    @JsonIgnore
    public BaseMap getMapValue(String fieldName) {
        Object value = get(fieldName);
        return value instanceof BaseMap ? (BaseMap) value : null;
    }

    @JsonIgnore
    public List getListValue(String fieldName) {
        Object value = get(fieldName);
        return value instanceof List ? (List) value : null;
    }

    @JsonIgnore
    public List getListValueInclSingleMaps(String fieldName) {
        Object value = get(fieldName);
        if (value instanceof Map) {
            // A lone map is wrapped as an immutable one-element list, so callers can loop over a
            // field that holds either one object or many. The returned list cannot be modified.
            value = ImmutableList.of(value);
        }
        return value instanceof List ? (List) value : null;
    }

    @JsonIgnore
    public Object getObjectValue(String fieldName) {
        Object value = get(fieldName);
        // Runs the raw value through the shared Jackson mapper, which turns nested objects,
        // including BaseMaps, into plain maps, lists and scalar values.
        return PfxClient.DEFAULT_OBJECT_MAPPER.convertValue(value, Object.class);
    }

    @JsonIgnore
    public String getStringValue(String fieldName) {
        Object value = get(fieldName);
        return value instanceof String ? (String) value : null;
    }

    @JsonIgnore
    public Long getLongValue(String property) {
        Object value = get(property);
        if (value instanceof Long) {
            return (Long) value;
        }
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (value instanceof BigDecimal) {
            // The fraction is dropped, so 3.9 gives 3, and values outside the long range wrap the
            // way BigDecimal.longValue does.
            return ((BigDecimal) value).longValue();
        }
        return null;
    }

    @JsonIgnore
    public Integer getIntValue(String property) {
        Object value = get(property);
        // Only Integer and BigDecimal are converted; a Long, even 5L, gives null.
        if (value instanceof Integer) {
            return (Integer) value;
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).intValue();
        }
        return null;
    }

    @JsonIgnore
    public BigDecimal getDecimalValue(String property) {
        Object value = get(property);
        if (value instanceof Long) {
            return new BigDecimal((Long) value);
        }
        if (value instanceof Integer) {
            return new BigDecimal((Integer) value);
        }

        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return null;
    }

    @JsonIgnore
    public Boolean getBooleanValue(String property) {
        Object value = get(property);
        return value instanceof Boolean ? (Boolean) value : null;
    }

}
