/*
 * Reads a job's checkpoint back from Redis, either as a single hash or, when checkpoints are
 * spread over hash slots, as many hashes found through a RediSearch index on their timestamps. The
 * constructor picks the connection and the mode, and creates the index when needed, before any
 * read. getLatestCheckpoint and getAllCheckpointsInTimeOrder then branch on that mode. The static
 * lookup table and getDistributedCheckpointName let writers name a checkpoint key that shares a
 * hash slot with the data key it tracks. Subclasses supply the parameterless getCheckpoint.
 */
package com.redis.connect.pipeline.checkpoint.impl;

import com.redis.connect.connection.ConnectionFactoryProvider;
import com.redis.connect.connection.impl.RedisConnectionProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.DatabaseDTO;
import com.redis.connect.dto.JobPipelineStageDTO;
import com.redis.connect.exception.RedisSecondaryIndexException;
import com.redis.connect.utils.ServiceUtils;
import com.redis.lettucemod.api.sync.RedisModulesCommands;
import com.redis.lettucemod.search.CreateOptions;
import com.redis.lettucemod.search.Field;
import com.redis.lettucemod.search.NumericField;
import com.redis.lettucemod.search.SearchOptions;
import com.redis.lettucemod.search.SearchResults;

import io.lettuce.core.RedisCommandExecutionException;
import io.lettuce.core.codec.CRC16;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CheckpointReader {

    /**
     * Maps each slot number to the hash tag suffix ":{i}"; all 16384 slots are filled once class
     * initialisation finishes.
     */
    private static final Map<Integer, String> hashSlotCrc16ConflictLookupMap;
    private static final SearchOptions searchOptionsLimitToOnlyMostRecentTimestamp;
    private static final SearchOptions searchOptionsSortByTimestamp;

    static {
        // maps every hash slot to the first numeric hash tag ":{i}" that lands in it
        hashSlotCrc16ConflictLookupMap = new HashMap<>(CheckpointReader.MAX_REDIS_HASH_SLOTS);
        // Counts i upward from 0 until every slot has a tag; only the first i to reach a slot is
        // kept, so each suffix holds the smallest such number.
        for (int i = 0; ; i++){
            int hashSlot = calculateRedisHashSlot(String.valueOf(i));
            if(!hashSlotCrc16ConflictLookupMap.containsKey(hashSlot)){
                hashSlotCrc16ConflictLookupMap.put(hashSlot, ":{" + i +"}");
            }
            if(hashSlotCrc16ConflictLookupMap.size() == CheckpointReader.MAX_REDIS_HASH_SLOTS){
                break;
            }
        }
        // Used by getLatestCheckpoint: newest connect:timestamp first, one result only.
        searchOptionsLimitToOnlyMostRecentTimestamp = SearchOptions.builder().sortBy(SearchOptions.SortBy.desc("connect:timestamp")).limit(0L, 1L).build();
        // Every checkpoint: there is at most one per hash slot, and without a LIMIT the search
        // would return its default page of 10.
        searchOptionsSortByTimestamp = SearchOptions.builder().sortBy(SearchOptions.SortBy.desc("connect:timestamp")).limit(0L, CheckpointReader.MAX_REDIS_HASH_SLOTS).build();
    }

    protected static final Logger LOGGER = LoggerFactory.getLogger("redis-connect");
    protected static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();
    public static final String WHOAMI = "CheckpointReader";
    public static final String SEARCH_QUERY_WILD_CARD = "*";
    public static final int MAX_REDIS_HASH_SLOTS = 16384;

    protected String jobId;
    protected String jobType;
    protected String sourceDatabaseType;
    protected String checkpointName;
    protected String checkpointSecondaryIndexName;
    /**
     * True when checkpoints live in one hash per hash slot and are found through the search index;
     * false when there is a single hash named checkpointName.
     */
    protected boolean isCheckpointDistributedByHashSlot;

    protected RedisModulesCommands redisCommands;

    protected CheckpointReader(String jobId, String jobType, String sourceDatabaseType, JobPipelineStageDTO jobPipelineStage) throws Exception {
        this.jobId = jobId;
        this.jobType = jobType;
        this.sourceDatabaseType = sourceDatabaseType;

        this.checkpointName = ServiceUtils.INSTANCE.createCheckpointName(jobId);
        this.checkpointSecondaryIndexName = ServiceUtils.INSTANCE.createCheckpointSecondaryIndexName(jobId);
        // Starts from the stage's checkpoint-transactions flag; a dedicated checkpoint database
        // can turn it off below.
        this.isCheckpointDistributedByHashSlot = jobPipelineStage.isCheckpointTransactionsEnabled();

        RedisConnectionProvider connectionProvider = (RedisConnectionProvider) ConnectionFactoryProvider.INSTANCE.getInstanceByType(ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name());
        DatabaseDTO checkpointDatabase = jobPipelineStage.getCheckpointDatabase();
        // A non-blank type on the checkpoint database selects that database; otherwise checkpoints
        // go to the stage's own database. The checkpoint database object itself is expected to be
        // non-null.
        if (checkpointDatabase.getDatabaseType() != null && !checkpointDatabase.getDatabaseType().isBlank()) {
            redisCommands = connectionProvider.getConnection(jobId, jobType, WHOAMI,
                    checkpointDatabase.getConnectionType(), checkpointDatabase).sync();
            // With a separate checkpoint store, slot distribution stays on only when the stage's
            // database maps to the REDIS connector type.
            if (!ConnectorConstants.SUPPORTED_CONNECTORS.REDIS.name().equals(ServiceUtils.INSTANCE.getConnectorType(jobPipelineStage.getDatabase().getDatabaseType()))) {
                this.isCheckpointDistributedByHashSlot = false;
            }
        } else {
            redisCommands = connectionProvider.getConnection(jobId, jobType, WHOAMI, jobPipelineStage.getDatabase().getConnectionType(), jobPipelineStage.getDatabase()).sync();
        }

        // The index must exist before any distributed read, since both search branches query it.
        if (isCheckpointDistributedByHashSlot) {
            createRedisSecondaryIndex();
        }
    }

    public abstract Map<String, String> getCheckpoint();

    public Map<String, String> getCheckpoint(String checkpointName) {
        return redisCommands.hgetall(checkpointName);
    }

    public Map<String, String> getLatestCheckpoint(String jobId) {
        Map<String, String> checkpoint = null;

        // Distributed mode asks the index for the single newest checkpoint; any result count other
        // than one leaves checkpoint null.
        if (isCheckpointDistributedByHashSlot) {
            SearchResults<String, String> results = redisCommands.ftSearch(checkpointSecondaryIndexName, SEARCH_QUERY_WILD_CARD, searchOptionsLimitToOnlyMostRecentTimestamp);
            if (results != null && results.size() == 1) {
                checkpoint = results.get(0);
            }
        } else {
            // Single-hash mode reads the fixed key; whatever comes back is returned, and a null or
            // empty result is logged as no checkpoint.
            checkpoint = getCheckpoint(checkpointName);
        }

        if (checkpoint != null && !checkpoint.isEmpty()) {
            LOGGER.info("Instance: {} JobId: {} identified the latest Checkpoint: {} within the target|checkpoint database", instanceId,
                    jobId, checkpoint.get("connect:name"));
        } else {
            LOGGER.info("Instance: {} JobId: {} does not have a persisted checkpoint within the target|checkpoint database", instanceId,
                    jobId);
        }
        return checkpoint;
    }

    /**
     * Returns checkpoints keyed by connect:timestamp in ascending order, because TreeMap sorts its
     * keys whatever the search order was: timestamps read as 300, 100, 200 come out as 100, 200,
     * 300. Of two checkpoints with the same timestamp, only the one read last is kept. A missing
     * or non-numeric timestamp makes Long.parseLong throw.
     */
    public Map<Long, Map<String, String>> getAllCheckpointsInTimeOrder(String jobId) {

        Map<Long, Map<String, String>> checkpoints = new TreeMap<>();

        if (isCheckpointDistributedByHashSlot) {
            SearchResults<String, String> results = redisCommands.ftSearch(checkpointSecondaryIndexName, SEARCH_QUERY_WILD_CARD, searchOptionsSortByTimestamp);
            if (results != null && !results.isEmpty()) {
                for (int i = 0; i < results.size(); i++) {
                    Map<String, String> checkpoint = results.get(i);
                    checkpoints.put(Long.parseLong(checkpoint.get("connect:timestamp")), checkpoint);
                }
            }
        } else {
            // Builds the key from the jobId argument, not from the checkpointName field.
            Map<String, String> checkpoint = getCheckpoint(ServiceUtils.INSTANCE.createCheckpointName(jobId));
            if (checkpoint != null && !checkpoint.isEmpty()) {
                checkpoints.put(Long.parseLong(checkpoint.get("connect:timestamp")), checkpoint);
            }
        }
        return checkpoints;
    }

    /**
     * Appends the tag for key's slot to checkpointName. Redis Cluster hashes only the text inside
     * the first braces, so the result maps to the same slot as key, as long as checkpointName has
     * no braces of its own. If key lands in slot s and i is the first number tagged for s, the
     * name ends in ":{i}", hashes as i, and so lands in slot s.
     */
    public static String getDistributedCheckpointName(String checkpointName, String key){
        return checkpointName + hashSlotCrc16ConflictLookupMap.get(calculateRedisHashSlot(key));
    }

    private void createRedisSecondaryIndex() throws RedisSecondaryIndexException {
        boolean isIndexAlreadyCreated = false;
        try {
            // FT.INFO raises an error for an unknown index, so reaching the next line means the
            // index exists; failures other than RedisCommandExecutionException propagate to the
            // constructor.
            redisCommands.ftInfo(checkpointSecondaryIndexName);
            isIndexAlreadyCreated = true;
        } catch (RedisCommandExecutionException e) {
            //ignore
        }

        if (isIndexAlreadyCreated) {
            if (LOGGER.isTraceEnabled()) {
                LOGGER.trace("Instance: {} JobId: {} found SecondaryIndex: {} within the target|checkpoint database", instanceId, jobId, checkpointSecondaryIndexName);
            }
            return;
        }
        
        @SuppressWarnings("unchecked")
        CreateOptions<String, String> createOptions = CreateOptions.<String, String>builder().prefix(checkpointName).build();
        // Both fields are sortable numerics; the SORTBY on connect:timestamp in the search options
        // needs this.
        Field<String> connectTimestamp = ((NumericField.Builder<String>) Field.numeric("connect:timestamp").sortable(true)).build();
        Field<String> srcTxTimeStamp = ((NumericField.Builder<String>) Field.numeric("src:tx:time").sortable(true)).build();

        String response = redisCommands.ftCreate(checkpointSecondaryIndexName, createOptions, connectTimestamp, srcTxTimeStamp);
        // Any reply other than OK from FT.CREATE aborts construction through the constructor's
        // throws clause.
        if (!"OK".equals(response)) {
            throw new RedisSecondaryIndexException("Failed to create SecondaryIndex: " + checkpointSecondaryIndexName);
        } else {
            LOGGER.info("Instance: {} JobId: {} created SecondaryIndex: {} within the target|checkpoint database", instanceId, jobId, checkpointSecondaryIndexName);
        }
    }

    // calculates the Redis hash slot for a given key
    public static int calculateRedisHashSlot(String key) {
        // calculate the CRC16 checksum for the key using CRC16 algorithm
        int crc = CRC16.crc16(key.getBytes());

        // take the modulo of the checksum with the total number of hash slots (16384)
        return crc % MAX_REDIS_HASH_SLOTS;
    }
}
