/*
 * Cluster-wide key housekeeping on Redis. It manages the consumer group of the
 * job-claim-assignment stream, deletes keys by explicit set or by SCAN pattern, and reads cluster
 * member configs and consumer names. Each method resolves its connection through
 * redisModulesCommands. When the calling thread holds that service's transaction, the commands
 * queue inside the transaction.
 */
package com.redis.connect.cluster.dao;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.redis.connect.dto.JobManagerDTO;
import com.redis.connect.utils.ServiceUtils;

import io.lettuce.core.Consumer;
import io.lettuce.core.RedisBusyException;
import io.lettuce.core.ScanArgs;
import io.lettuce.core.ScanIterator;
import io.lettuce.core.XGroupCreateArgs;
import io.lettuce.core.XReadArgs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClusterDao extends BaseDao {

    public final static ClusterDao INSTANCE = new ClusterDao();

    public void createJobAssignmentStreamAndConsumerGroup(String service) {
        String stream = "{connect}:cluster:stream:jobClaimAssignments";
        XReadArgs.StreamOffset<String> streamOffset = XReadArgs.StreamOffset.from(stream, "0");
        String group = "{connect}:cluster:stream:jobClaimAssignmentsConsumerGroup";
        // mkstream creates the stream if it is missing. Offset "0" makes the new group start from
        // the first entry.
        XGroupCreateArgs args = XGroupCreateArgs.Builder.mkstream(true);
        try {
            // A BUSYGROUP reply surfaces as RedisBusyException. Swallowing it makes repeated calls
            // on every member harmless.
            redisModulesCommands(service).xgroupCreate(streamOffset, group, args);
        } catch (RedisBusyException redisBusyException) {
            //ignore because the group already exists
        }
    }

    /**
     * Keys must be full key names, namespace included. UNLINK removes them in one call.
     */
    public void deleteJobManagementDatabaseKeys(String service, Set<String> keys) throws JsonProcessingException {
        redisModulesCommands(service).unlink(keys.toArray());
    }

    public void deleteJobAssignmentStreamConsumer(String service, String clusterMemberId) {
        Consumer consumer = Consumer.from("{connect}:cluster:stream:jobClaimAssignmentsConsumerGroup", clusterMemberId);
        // XGROUP DELCONSUMER also drops the pending entries owned by that consumer.
        redisModulesCommands(service).xgroupDelconsumer("{connect}:cluster:stream:jobClaimAssignments", consumer);
    }

    public void deleteJobMetrics(String service, String jobName) {
        // limit is the SCAN COUNT hint per round trip, not a cap on results. The pattern ends in
        // ":*", so "orders" does not match keys of "orders2".
        ScanIterator<String> scan = ScanIterator.scan(redisModulesCommands(service), ScanArgs.Builder.limit(10)
                .match("{connect}:" + "job:metric:" + jobName + ":*"));
        if (scan == null) {
            return;
        }
        while (scan.hasNext()) {
            // Each key is unlinked as SCAN yields it. SCAN still returns every key that exists for
            // the whole iteration, even while earlier keys are removed.
            redisModulesCommands(service).unlink(scan.next());
        }
    }

    public void deleteAllClusterMemberConfigs(String service) {
        ScanIterator<String> scan = ScanIterator
                .scan(redisModulesCommands(service), ScanArgs.Builder.limit(100).match("{connect}:cluster:member:config:" + "*"));
        if (scan == null) {
            return;
        }
        while (scan.hasNext()) {
            redisModulesCommands(service).unlink(scan.next());
        }
    }

    public Set<JobManagerDTO> getAllClusterMemberConfigs(String service) throws JsonProcessingException {
        ScanIterator<String> scan = ScanIterator
                .scan(redisModulesCommands(service), ScanArgs.Builder.limit(100).match("{connect}:cluster:member:config:" + "*"));
        if (scan == null) {
            return null;
        }
        Set<JobManagerDTO> clusterMembers = new HashSet<>();
        while (scan.hasNext()) {
            // The namespace is stripped to get the instance id, and JobManagerDao.getAll adds it
            // back. A member key that expires between SCAN and GET makes getAll return null, and
            // that null is added to the set.
            clusterMembers.add(JobManagerDao.INSTANCE.getAll(service, ServiceUtils.INSTANCE.removeClusterMemberNamespace(scan.next())));
        }
        return clusterMembers;
    }

    public Set<String> getAllConnectKeys(String service) {
        Set<String> keys = new HashSet<>();
        ScanIterator<String> iterator = ScanIterator.scan(redisModulesCommands(service),
                ScanArgs.Builder.limit(100).match("{connect}:" + "*"));
        if (iterator == null) {
            return null;
        }
        while (iterator.hasNext()) {
            keys.add(iterator.next());
        }
        return keys;
    }

    /**
     * Returns null rather than an empty list when the group has no consumers.
     */
    public List<String> getConsumerNamesFromJobClaimAssignmentsConsumerGroup(String service) {
        List<List<Object>> consumerMetadataList = redisModulesCommands(service)
                .xinfoConsumers("{connect}:cluster:stream:jobClaimAssignments", "{connect}:cluster:stream:jobClaimAssignmentsConsumerGroup");
        if (consumerMetadataList == null || consumerMetadataList.isEmpty()) {
            return null;
        }
        List<String> consumerNames = new ArrayList<>();
        for (List<Object> consumerMetadata : consumerMetadataList) {
            // XINFO CONSUMERS describes each consumer as a flat list of alternating field names
            // and values. For ["name","member-1","pending",0], the entry after "name" yields
            // "member-1".
            for (int i = 0; i < consumerMetadata.size(); i++) {
                if (consumerMetadata.get(i).equals("name")) {
                    consumerNames.add((String) consumerMetadata.get(i + 1));
                }
            }
        }
        return consumerNames;
    }
}
