/*
 * Assigns per-timestamp sequence numbers from a bounded least-recently-used map, so a timestamp
 * seen again continues its count even when other timestamps arrived in between. The constructor
 * rebuilds that map from stored checkpoints across all partitions before any event is sequenced.
 * For each event, calculateSequence updates lastSourceTxTime and lastSourceTxSequence, and
 * populateChangeEventWithTimeSequence then copies them onto the event and its checkpoint map, so
 * the two must be called in that order.
 */
package com.redis.connect.pipeline.event.strategy.sequence.impl;

import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.pipeline.checkpoint.impl.CheckpointReader;
import com.redis.connect.utils.ServiceUtils;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.collections4.map.LRUMap;

public class LeastRecentlyUsedTimeSequenceStrategy extends TimeSequenceStrategy{

    /**
     * Maps each source time to the last sequence handed out for it. It holds at most maxQueueDepth
     * times and evicts the least recently used one when full.
     */
    private LRUMap<Long, Long> leastRecentlyUsedSequenceIdMap;
    private int maxQueueDepth;
    private int partitions;

    public LeastRecentlyUsedTimeSequenceStrategy(String jobId, CheckpointReader checkpointReader, int maxQueueDepth, int partitions) {
        super(jobId, false);
        this.maxQueueDepth = maxQueueDepth;
        this.partitions = partitions;
        recoverFromCheckpoint(checkpointReader);
    }

    @Override
    public void calculateSequence(long sourceTxTime) {

        // Example: times 100, 100, 200, 100 give sequences 0, 1, 0, 2 while 100 is still in the
        // map; a time that has been evicted restarts at 0. The get also marks the time as recently
        // used.
        Long entry = leastRecentlyUsedSequenceIdMap.get(sourceTxTime);
        if (entry == null){
            lastSourceTxSequence = 0;
        }else{
            lastSourceTxSequence = entry+1;
        }
        leastRecentlyUsedSequenceIdMap.put(sourceTxTime, lastSourceTxSequence);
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
     * Merges each partition's time-ordered checkpoints into one TreeMap and replays it into a
     * fresh LRU map. It needs a non-null reader, must run before calculateSequence, and replaces
     * any existing map.
     */
    public void recoverFromCheckpoint(CheckpointReader checkpointReader) {

        Map<Long, Map<String, String>> globalOrderedCheckpoints = null;
        // Partitions are numbered from 1. With partitions left at 0, nothing is read and the map
        // starts empty.
        for(int i=1; i<partitions+1;i++) {

            String jobPartitionId;
            if(partitions>1){
                jobPartitionId = ServiceUtils.INSTANCE.addJobPartitionNamespace(ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(jobId, ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name()), i);
            }else{
                jobPartitionId = jobId;
            }
            Map<Long, Map<String, String>> orderedCheckpoints = checkpointReader.getAllCheckpointsInTimeOrder(jobPartitionId);
            if(orderedCheckpoints == null || orderedCheckpoints.isEmpty()){
                continue;
            }
            // The first partition that has checkpoints seeds the merged map unchanged.
            if(globalOrderedCheckpoints == null){
                globalOrderedCheckpoints = new TreeMap<Long, Map<String, String>>(){{
                    putAll(orderedCheckpoints);
                }};
                continue;
            }
            //merge all time series in an ordered manner
            for(Map.Entry<Long, Map<String, String>> entry: orderedCheckpoints.entrySet()){

                if(!globalOrderedCheckpoints.containsKey(entry.getKey())){
                    globalOrderedCheckpoints.put(entry.getKey(), entry.getValue());
                    continue;
                }
                //gotta check if source timestamps are same
                Long nanoTimestamp = entry.getKey();
                // When a key clashes, the source time of the incoming entry is compared with the
                // one already stored at that key. The key is then raised by one until a free slot
                // is found; for example, with 500 and 501 both taken, it lands on 502.
                String partitionTimeStamp = entry.getValue().get(TIMESTAMP);
                String globalTimeStamp = globalOrderedCheckpoints.get(nanoTimestamp).get(TIMESTAMP);
                //clash of timestamps as soon as non-linearity is broken, try to insert the timeseries into the merged one at right location.
                while(globalOrderedCheckpoints.containsKey(nanoTimestamp)){
                    ++nanoTimestamp;
                }
                // If the source times differ, both entries are kept, with the newcomer at the free
                // key. If they match, the newcomer is kept only when its sequence is higher than
                // the stored one; because it sits at a larger key, it is replayed last.
                if(!partitionTimeStamp.equals(globalTimeStamp)){
                    globalOrderedCheckpoints.put(nanoTimestamp, entry.getValue());
                }else{
                    long partitionSequenceId = Long.parseLong(entry.getValue().get(SEQUENCE_ID));
                    long globalSequenceId = Long.parseLong(globalOrderedCheckpoints.get(entry.getKey()).get(SEQUENCE_ID));
                    if(partitionSequenceId > globalSequenceId){
                        globalOrderedCheckpoints.put(nanoTimestamp, entry.getValue());
                    }
                }
            }
        }
        // LRUMap rejects a maximum size below 1, so maxQueueDepth must be at least 1 even when
        // there are no checkpoints.
        leastRecentlyUsedSequenceIdMap = new LRUMap<>(maxQueueDepth);
        if(globalOrderedCheckpoints == null || globalOrderedCheckpoints.isEmpty()){
            return;
        }
        // Entries are replayed in ascending key order, so for a repeated source time the last
        // sequence wins. When there are more distinct times than maxQueueDepth, the earliest are
        // evicted.
        for (Map.Entry<Long, Map<String, String>> entry : globalOrderedCheckpoints.entrySet()) {
            Map<String, String> checkpointMap = entry.getValue();
            leastRecentlyUsedSequenceIdMap.put(Long.parseLong(checkpointMap.get(TIMESTAMP)), Long.parseLong(checkpointMap.get(SEQUENCE_ID)));
        }
    }
}
