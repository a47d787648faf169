/*
 * Leaves events untouched: both operations do nothing, so no time, sequence or checkpoint fields
 * are set.
 */
package com.redis.connect.pipeline.event.strategy.sequence.impl;

import com.redis.connect.dto.ChangeEventDTO;

public class NoTimeSequenceStrategy extends TimeSequenceStrategy{

    public NoTimeSequenceStrategy(String jobId) {
        super(jobId, false);
    }

    @Override
    public void calculateSequence(long sourceTxTime) {

    }

    @Override
    public void populateChangeEventWithTimeSequence(ChangeEventDTO changeEvent) {

    }
}
