/*
 * Numbers events within each source timestamp, restarting at 0 whenever the time changes, and
 * resumes from the last checkpointed time and sequence. For each event, call calculateSequence
 * first and then populateChangeEventWithTimeSequence.
 */
package com.redis.connect.pipeline.event.strategy.sequence.impl;

import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;

import java.util.Map;

public class SequentialTimeSequenceStrategy extends TimeSequenceStrategy {

    public SequentialTimeSequenceStrategy(String jobId, CheckpointReader checkpointReader) {
        super(jobId, false);
        recoverFromCheckpoint(checkpointReader);
    }

    @Override
    public void calculateSequence(long sourceTxTime) {

        // Only the immediately preceding time is remembered, so 100, 100, 200, 100 gives 0, 1, 0,
        // 0. Because the starting state is time 0 and sequence 0, a first event at time 0 gets
        // sequence 1.
        if (sourceTxTime == lastSourceTxTime) {
            lastSourceTxSequence += 1;
        } else {
            lastSourceTxSequence = 0;
        }
        lastSourceTxTime = sourceTxTime;
    }

    @Override
    public void populateChangeEventWithTimeSequence(ChangeEventDTO changeEvent) {
        changeEvent.setSourceTxTime(lastSourceTxTime);
        changeEvent.setSourceTxSequence(lastSourceTxSequence);
        Map<String, String> checkpointMap = changeEvent.getCheckpoint();
        checkpointMap.put(TimeSequenceStrategy.TIMESTAMP, String.valueOf(lastSourceTxTime));
        checkpointMap.put(TimeSequenceStrategy.SEQUENCE_ID, String.valueOf(lastSourceTxSequence));
    }

    /**
     * A null reader, an empty checkpoint or a missing key keeps the defaults. After recovery, an
     * event at the checkpointed time continues at the stored sequence plus one. A non-numeric
     * stored value throws NumberFormatException.
     */
    public void recoverFromCheckpoint(CheckpointReader checkpointReader) {

        if (checkpointReader == null) {
            return;
        }
        Map<String, String> checkpoint = checkpointReader.getCheckpoint();
        if (checkpoint == null || checkpoint.isEmpty()) {
            return;
        }
        if (checkpoint.containsKey(TimeSequenceStrategy.TIMESTAMP)) {
            lastSourceTxTime = Long.parseLong(checkpoint.get(TimeSequenceStrategy.TIMESTAMP));
        }
        if (checkpoint.containsKey(TimeSequenceStrategy.SEQUENCE_ID)) {
            lastSourceTxSequence = Long.parseLong(checkpoint.get(TimeSequenceStrategy.SEQUENCE_ID));
        }
    }
}
