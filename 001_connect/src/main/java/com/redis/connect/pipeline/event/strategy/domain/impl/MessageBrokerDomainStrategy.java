/*
 * Builds a fixed ten-slot message of five name/value pairs: key, operation, source transaction
 * time, source transaction sequence, and the payload under "fields". Only the array form carries
 * data; the map and string forms return null.
 */
package com.redis.connect.pipeline.event.strategy.domain.impl;

import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.pipeline.event.handler.ChangeEventHandler;

import java.util.Map;

public class MessageBrokerDomainStrategy extends DomainStrategy{

    private String[] messageBody;

    public MessageBrokerDomainStrategy(boolean passThroughSourceTxTimeEnabled) {
        super(passThroughSourceTxTimeEnabled);
        // Even slots get their field names once here. Odd slots are refilled for each event, so
        // every call returns and overwrites this same array.
        messageBody = new String[10];
        messageBody[0]=MESSAGE_BODY_KEY;
        messageBody[2]=MESSAGE_BODY_OPERATION;
        messageBody[4]=MESSAGE_BODY_SOURCE_TX_TIME;
        messageBody[6]=MESSAGE_BODY_SOURCE_TX_SEQ;
        messageBody[8]=MESSAGE_BODY_FIELDS;
    }

    @Override
    public Map<String, Object> getValuesAsMap(ChangeEventDTO changeEvent, String key) {
        return null;
    }

    @Override
    public String getValuesAsString(ChangeEventDTO changeEvent, String key) {
        return null;
    }

    @Override
    public String[] getValuesAsStringArray(ChangeEventDTO changeEvent, String key) throws Exception {

        messageBody[1]=key;
        messageBody[3]=changeEvent.getOperation();
        messageBody[5]=String.valueOf(changeEvent.getSourceTxTime());
        messageBody[7]=String.valueOf(changeEvent.getSourceTxSequence());
        // A value blob, when present, is used as the payload text. Otherwise the values map is
        // serialised to JSON, which can throw on values that cannot be serialised.
        Object valueBlob = changeEvent.getValueBlob();
        if (valueBlob != null){
            messageBody[9]=String.valueOf(valueBlob);
        }else{
            messageBody[9]=ChangeEventHandler.mapper.writeValueAsString(changeEvent.getValues());
        }

        return messageBody;
    }
}
