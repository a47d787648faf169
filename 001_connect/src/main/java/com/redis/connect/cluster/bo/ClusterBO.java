/*
 * Spring service for cluster administration. Each public method logs its attempt, then reads or
 * deletes cluster metadata through the ClusterDao, JobManagerDao and ServiceDao singletons,
 * passing the string JobOrchestrator. Methods that return a value mostly return pretty-printed
 * JSON from the injected ObjectMapper. Three read paths first delete every stored cluster member
 * config, sleep for twice this process's job claim attempt interval, and only then read configs
 * back, so they see only members whose configs reappear during that wait. Failures are rethrown
 * unchanged when they are RedisConnectException and otherwise wrapped in ValidationException,
 * except in updateLogLevel, which has no such handling.
 */
package com.redis.connect.cluster.bo;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.cluster.dao.ClusterDao;
import com.redis.connect.cluster.dao.JobManagerDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.dto.JobManagerDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;

import io.lettuce.core.StreamMessage;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Validated
@Service
public class ClusterBO {

   private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");
   private static final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

   /**
    * Injected by Spring, so every method that serialises results needs the Spring-managed bean,
    * not an instance created with new.
    */
   @Autowired private ObjectMapper objectMapper;

   public void fullJobManagerDatabaseFlush() throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to delete all to Job Management metadata related to Redis Connect", instanceId);

      try {
         // All connect keys are collected first and the whole set is deleted in a single DAO call.
         // The success log below is written only if both calls finish.
         final Set<String> keys = ClusterDao.INSTANCE.getAllConnectKeys("JobOrchestrator");
         ClusterDao.INSTANCE.deleteJobManagementDatabaseKeys("JobOrchestrator", keys);
      }
      catch (Exception e) {
         // A RedisConnectException passes through with its own message, and anything else is
         // wrapped with this method's message. Every catch block in this class except
         // updateLogLevel's follows the same rule.
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not delete all Job Management metadata related to Redis Connect");
         }
      }

      LOGGER.info("Instance: {} successfully deleted all Job Management metadata related to Redis Connect", instanceId);
   }   

   public void cleanJobAssignmentConsumerGroup() throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to delete inactive Job Assignment Queue consumers", instanceId);

      try {
         // Configs are cleared first, so stale entries left by members that no longer write them
         // do not count as live below.
         ClusterDao.INSTANCE.deleteAllClusterMemberConfigs("JobOrchestrator");

         // The value goes to Thread.sleep, so it is in milliseconds: an interval of 5000 gives a
         // 10 s wait for members to write their configs again. The calling request thread blocks
         // for the whole wait.
         Thread.sleep(JobManagerProvider.INSTANCE.getInstance().getJobManagerDTO().getJobClaimAttemptInterval() * 2L);
         
         final Set<JobManagerDTO> clusterMembers = ClusterDao.INSTANCE.getAllClusterMemberConfigs("JobOrchestrator");
         final List<String> consumerNames = ClusterDao.INSTANCE.getConsumerNamesFromJobClaimAssignmentsConsumerGroup("JobOrchestrator");

         // If either side is null or empty, the method returns early, and the success log at the
         // end is skipped.
         if (consumerNames == null || consumerNames.isEmpty() || clusterMembers == null || clusterMembers.isEmpty()) { 
            return; // Nothing to do
         }

         final Set<String> clusterMemberIds = clusterMembers.stream().map(c -> c.getClusterMemberId()).collect(Collectors.toSet());

         // A consumer is deleted only when its name matches no current member id. For example,
         // members {a, b} and consumers [a, b, c] delete c alone.
         for (String consumerName : consumerNames) {
            if (clusterMemberIds.contains(consumerName)) {
               continue;
            }

            ClusterDao.INSTANCE.deleteJobAssignmentStreamConsumer("JobOrchestrator", consumerName);
         }
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not delete inactive Job Assignment Queue consumers");
         }
      }

      LOGGER.info("Instance: {} successfully deleted inactive Job Assignment Queue consumers", instanceId);
   }
   
   public void deleteAllClusterMemberConfigs() throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to delete all cluster member configs", instanceId);

      try {
         // Only deletes. Unlike the read paths, it does not wait for members to write their
         // configs again.
         ClusterDao.INSTANCE.deleteAllClusterMemberConfigs("JobOrchestrator");
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not delete all cluster member configs");
         }
      }

      LOGGER.info("Instance: {} successfully deleted all cluster member configs", instanceId);
   }

   public String getClusterRemainingCapacity() throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to return the cluster's remaining capacity", instanceId);

      try {
         long availableClusterCapacity = 0;

         // Same clear, wait and read sequence as the consumer cleanup, so the total covers only
         // members whose configs reappear.
         ClusterDao.INSTANCE.deleteAllClusterMemberConfigs("JobOrchestrator");
         
         Thread.sleep(JobManagerProvider.INSTANCE.getInstance().getJobManagerDTO().getJobClaimAttemptInterval() * 2L);
         
         final Set<JobManagerDTO> clusterMembers = ClusterDao.INSTANCE.getAllClusterMemberConfigs("JobOrchestrator");

         if (!(clusterMembers.isEmpty())) {
            for (JobManagerDTO jobManagerDTO : clusterMembers) {
               // Only positive capacities are added. For example, 3, 0, -2 and 5 sum to 8, and no
               // members at all gives 0.
               if (jobManagerDTO.getJobClaimRemainingCapacity() > 0) {
                  availableClusterCapacity += jobManagerDTO.getJobClaimRemainingCapacity();
               }
            }
         }

         // A long serialises to a bare JSON number, such as 8.
         final String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(availableClusterCapacity);
         LOGGER.info("Instance: {} successfully returned the cluster's remaining capacity", instanceId);

         return result;
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not return the cluster's remaining capacity");
         }
      }
   }   

   public String getClusterMemberRemainingCapacity(final String clusterMemberId) throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to return remaining capacity for ClusterMemberId: {}", instanceId, clusterMemberId);

      try {
         // A null result is treated as an unknown member id and becomes a ValidationException that
         // names it.
         JobManagerDTO clusterMember = JobManagerDao.INSTANCE.getAll("JobOrchestrator", clusterMemberId);

         if (clusterMember == null) {
            throw new ValidationException("ClusterMemberId: " + clusterMemberId + " does not exist");
         }

         // Only the capacity field is serialised, not the whole member config.
         final String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(clusterMember.getJobClaimRemainingCapacity());
         LOGGER.info("Instance: {} successfully returned remaining capacity for ClusterMemberId: {}", instanceId, clusterMemberId);

         return result;
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not return remaining capacity for ClusterMemberId: " + clusterMemberId);
         }
      }
   }

   public String getClusterLeader() throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to return clusterMemberId of the single cluster leader", instanceId);
      String clusterMemberId;

      try {
         clusterMemberId = ServiceDao.INSTANCE.getClusterLeader("JobOrchestrator");
         // Jackson wraps a String in JSON quotes, and a null leader becomes the text null.
         clusterMemberId = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(clusterMemberId);
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not return clusterMemberId of the single cluster leader");
         }
      }

      LOGGER.info("Instance: {} successfully returned clusterMemberId of the single cluster leader", instanceId);
      return clusterMemberId;
   }

   public String getClusterMembers() throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to return cluster member configurations from across the cluster", instanceId);

      try {
         ClusterDao.INSTANCE.deleteAllClusterMemberConfigs("JobOrchestrator");
         
         Thread.sleep(JobManagerProvider.INSTANCE.getInstance().getJobManagerDTO().getJobClaimAttemptInterval() * 2L);

         final Set<JobManagerDTO> clusterMembers = ClusterDao.INSTANCE.getAllClusterMemberConfigs("JobOrchestrator");

         // Only a null set is rejected. An empty set is returned as an empty JSON array.
         if (clusterMembers == null) {
            throw new ValidationException("Cluster member configurations across the cluster do not exist");
         }

         final String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(clusterMembers);
         LOGGER.info("Instance: {} successfully returned cluster member configurations from across the cluster", instanceId);

         return result;
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not return cluster member configurations from across the cluster");
         }
      }
   }   

   public String getClusterMemberConfig(final String memberInstanceId) throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to return configuration for ClusterMemberId: {}", instanceId, memberInstanceId);

      try {
         // Same lookup as the capacity query, but here the whole DTO is serialised.
         JobManagerDTO clusterMember = JobManagerDao.INSTANCE.getAll("JobOrchestrator", memberInstanceId);

         if (clusterMember == null) {
            throw new ValidationException("ClusterMemberId: " + memberInstanceId + " does not exist");
         }

         final String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(clusterMember);
         LOGGER.info("Instance: {} successfully returned configuration for ClusterMemberId: {}", instanceId, memberInstanceId);

         return result;
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not return configuration for ClusterMemberId: " + memberInstanceId);
         }
      }
   }

   public String getJobClaimTransitionEvents() throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to return all Job Claim Transition Events", instanceId);

      try {
         // All job claim transition events are read in one call and serialised as a single list.
         final List<StreamMessage<String, String>> events = ServiceDao.INSTANCE.readAllJobClaimTransitionEvents("JobOrchestrator");
         final String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(events);
 
         LOGGER.info("Instance: {} successfully returned all Job Claim Transition Events", instanceId);
         return result;
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not return all Job Claim Transition Events");
         }
      }
   }

   public String getTaskClaimTransitionEvents() throws RedisConnectException {
      LOGGER.info("Instance: {} will attempt to return all Initial Load Task Claim Transition Events", instanceId);

      try {
         // Same as the job claim events, but reads the initial load task claim stream.
         final List<StreamMessage<String, String>> events = ServiceDao.INSTANCE.readAllTaskClaimTransitionEvents("JobOrchestrator");
         final String result = objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(events);
 
         LOGGER.info("Instance: {} successfully returned all Initial Load Task Claim Transition Events", instanceId);
         return result;
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not return all Initial Load Task Claim Transition Events");
         }
      }
   }

   public String listLogLevel(final String loggerName) throws RedisConnectException {
      try {
         final LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
         ch.qos.logback.classic.Logger logger;

         // root matches case-insensitively and uses getLogger, which always yields the root
         // logger. Other names use exists, which returns null instead of creating a logger that
         // was never configured or used.
         if (loggerName.equalsIgnoreCase("root")) {
            logger = loggerContext.getLogger(loggerName);
         }
         else {
            logger = loggerContext.exists(loggerName);
         }

         if (logger != null) {
            // getLevel returns only an explicitly set level, so a logger that inherits its level
            // shows level: null. The text is then serialised as a JSON string.
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(loggerName + " level: " + logger.getLevel());            
         }
         else {
            // This message is plain text, not JSON-quoted like the success reply.
            return "LoggerName does not exist";
         }
      }
      catch (Exception e) {
         if (e instanceof RedisConnectException) {
            throw (RedisConnectException)e;
         }
         else {
            throw new ValidationException(e, "Could not return log level for LoggerName: " + loggerName);
         }
      }
   }

   public String updateLogLevel(final String loggerName, final String level) {
      // Same logger lookup as listLogLevel, but exceptions propagate unwrapped, and a null
      // loggerName throws NullPointerException.
      final LoggerContext loggerContext = (LoggerContext)LoggerFactory.getILoggerFactory();
      ch.qos.logback.classic.Logger logger;

      if (loggerName.equalsIgnoreCase("root")) {
         logger = loggerContext.getLogger(loggerName);
      }
      else {
         logger = loggerContext.exists(loggerName);
      }
      
      if (logger != null) {
         // Level.toLevel falls back to DEBUG for a null or unrecognised name, so "verbose" sets
         // DEBUG. The reply repeats level as it was passed in.
         logger.setLevel(Level.toLevel(level));
         return "Changed LoggerName: " + loggerName + " to level: " + level;
      }
      else {
         return "LoggerName does not exist";
      }
   }
}
