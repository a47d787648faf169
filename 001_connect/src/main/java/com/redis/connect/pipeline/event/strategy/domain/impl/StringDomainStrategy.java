/*
 * Treats the event's value blob as the payload text: it is returned as is, placed in a two-slot
 * array [fields, <blob>], or parsed as JSON into a map.
 */
package com.redis.connect.pipeline.event.strategy.domain.impl;

import com.redis.connect.dto.ChangeEventDTO;

import java.util.Map;

public class StringDomainStrategy extends DomainStrategy{

    private String[] valuesAsStringArray;

    public StringDomainStrategy(boolean passThroughSourceTxTimeEnabled) {
        super(passThroughSourceTxTimeEnabled);
        // The array is allocated once, and slot 1 is overwritten on every call to
        // getValuesAsStringArray.
        valuesAsStringArray = new String[2];
        valuesAsStringArray[0] = MESSAGE_BODY_FIELDS;
    }

    @Override
    public Map<String, Object> getValuesAsMap(ChangeEventDTO changeEvent, String key) throws Exception {

        // String.valueOf turns a null blob into the text "null", which Jackson reads as a null map
        // rather than throwing.
        return mapper.readValue(String.valueOf(changeEvent.getValueBlob()), Map.class);
    }

    @Override
    public String getValuesAsString(ChangeEventDTO changeEvent, String key) {
        return String.valueOf(changeEvent.getValueBlob());
    }

    @Override
    public String[] getValuesAsStringArray(ChangeEventDTO changeEvent, String key) {

        valuesAsStringArray[1] = String.valueOf(changeEvent.getValueBlob());
        return valuesAsStringArray;
    }
}
