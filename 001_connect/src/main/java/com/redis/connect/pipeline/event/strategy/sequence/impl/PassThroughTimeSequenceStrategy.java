/*
 * Stamps each event, and its checkpoint map, with a source time and sequence supplied from outside
 * through setLastSourceTxTime and setLastSourceTxSequence; calculateSequence computes nothing.
 * Among the shown subclasses, it is the only one that reports isPassThroughStrategy as true.
 */
package com.redis.connect.pipeline.event.strategy.sequence.impl;

import com.redis.connect.dto.ChangeEventDTO;

import java.util.Map;

public class PassThroughTimeSequenceStrategy extends TimeSequenceStrategy{

    public PassThroughTimeSequenceStrategy(String jobId) {
        super(jobId, true);
    }

    @Override
    public void calculateSequence(long sourceTxTime) {
        //do nothing
    }

    @Override
    public void populateChangeEventWithTimeSequence(ChangeEventDTO changeEvent) {

        // The values must be set before this call; otherwise the previously set pair, or 0 and 0,
        // is stamped again.
        changeEvent.setSourceTxTime(lastSourceTxTime);
        changeEvent.setSourceTxSequence(lastSourceTxSequence);
        Map<String, String> checkpointMap = changeEvent.getCheckpoint();
        checkpointMap.put(TimeSequenceStrategy.TIMESTAMP, String.valueOf(lastSourceTxTime));
        checkpointMap.put(TimeSequenceStrategy.SEQUENCE_ID, String.valueOf(lastSourceTxSequence));
    }
}
