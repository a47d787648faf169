/*
 * Numbers initial-load events with a running counter that ignores the time passed in. Each event
 * is stamped with that counter and the unchanged last time, and its checkpoint map is left
 * untouched.
 */
package com.redis.connect.pipeline.event.strategy.sequence.impl;

import com.redis.connect.dto.ChangeEventDTO;

public class InitialLoadTimeSequenceStrategy extends TimeSequenceStrategy{

    public InitialLoadTimeSequenceStrategy(String jobId) {
        super(jobId, false);
    }

    @Override
    public void calculateSequence(long sourceTxTime) {
        // The argument is unused, and the time stays at 0 unless it is set through
        // setLastSourceTxTime.
        ++lastSourceTxSequence;
    }

    @Override
    public void populateChangeEventWithTimeSequence(ChangeEventDTO changeEvent) {
        changeEvent.setSourceTxTime(lastSourceTxTime);
        changeEvent.setSourceTxSequence(lastSourceTxSequence);
    }
}
