/*
 * Flattens a change event's column values into three forms: the raw values map, its JSON text
 * through the shared mapper, or a flat array of alternating names and values. The array starts
 * with the key and operation, and also carries the source transaction time and sequence when
 * pass-through is enabled.
 */
package com.redis.connect.pipeline.event.strategy.domain.impl;

import com.redis.connect.dto.ChangeEventDTO;

import java.util.Map;

public class DictionaryDomainStrategy extends DomainStrategy{

    /**
     * Number of array slots before the column pairs: four for key and operation, or eight when
     * source time and sequence are also included.
     */
    private int staticFieldsCount;

    public DictionaryDomainStrategy(boolean passThroughSourceTxTimeEnabled) {
        super(passThroughSourceTxTimeEnabled);
        if(passThroughSourceTxTimeEnabled) {
            staticFieldsCount = 8;
        }else{
            staticFieldsCount = 4;
        }
    }

    @Override
    public Map<String, Object> getValuesAsMap(ChangeEventDTO changeEvent, String key) {

        return changeEvent.getValues();
    }

    @Override
    public String getValuesAsString(ChangeEventDTO changeEvent, String key) throws Exception {

        return mapper.writeValueAsString(changeEvent.getValues());
    }

    @Override
    public String[] getValuesAsStringArray(ChangeEventDTO changeEvent, String key) {

        Map<String, Object> values =  changeEvent.getValues();
        // Each column adds two slots. Example: pass-through off, key "k1" and values {a=1, b=x}
        // give length 4+2*2 = 8: [key, k1, op, <operation>, a, 1, b, x], with pairs in the map's
        // iteration order.
        String[] messageBody = new String[staticFieldsCount+(values.size()*2)];
        messageBody[0]=DomainStrategy.MESSAGE_BODY_KEY;
        messageBody[1]=key;
        messageBody[2]=MESSAGE_BODY_OPERATION;
        messageBody[3]=changeEvent.getOperation();

        if (isPassThroughSourceTxTimeEnabled()){
            messageBody[4]=MESSAGE_BODY_SOURCE_TX_TIME;
            messageBody[5]=String.valueOf(changeEvent.getSourceTxTime());
            messageBody[6]= MESSAGE_BODY_SOURCE_TX_SEQ;
            messageBody[7]=String.valueOf(changeEvent.getSourceTxSequence());
        }

        int counter=staticFieldsCount;
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            messageBody[counter++] = entry.getKey();
            Object value = entry.getValue();
            if (value instanceof String){
                messageBody[counter++] = (String)value;
            }else{
                // Non-string values go through String.valueOf, so a null column value becomes the
                // text "null".
                messageBody[counter++]=String.valueOf(value);
            }

        }
        return messageBody;

    }
}
