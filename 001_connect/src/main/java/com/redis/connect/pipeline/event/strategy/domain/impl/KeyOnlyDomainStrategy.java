/*
 * Emits only the record key: as a one-entry map under "key", as the bare key string, or as a
 * two-slot array [key, <key>].
 */
package com.redis.connect.pipeline.event.strategy.domain.impl;

import com.redis.connect.dto.ChangeEventDTO;

import java.util.HashMap;
import java.util.Map;

public class KeyOnlyDomainStrategy extends DomainStrategy{

    private static final String KEY="key";
    /**
     * Both containers are created once and overwritten on every call, so each call returns the
     * same instance. A caller must use or copy the result before the next call.
     */
    private String[] valuesAsStringArray;
    private Map<String, Object> valuesAsMap;

    public KeyOnlyDomainStrategy(boolean passThroughSourceTxTimeEnabled) {
        super(passThroughSourceTxTimeEnabled);
        valuesAsStringArray = new String[2];
        valuesAsStringArray[0] = KEY;
        valuesAsMap = new HashMap<>(1);
    }

    @Override
    public Map<String, Object> getValuesAsMap(ChangeEventDTO changeEvent, String key) {
        valuesAsMap.put(KEY, key);
        return valuesAsMap;
    }

    @Override
    public String getValuesAsString(ChangeEventDTO changeEvent, String key) {
        return key;
    }

    @Override
    public String[] getValuesAsStringArray(ChangeEventDTO changeEvent, String key) {

        valuesAsStringArray[1]=key;
        return valuesAsStringArray;
    }
}
