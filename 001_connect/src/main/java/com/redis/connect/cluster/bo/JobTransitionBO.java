/*
 * Validates requests to start, stop, restart or migrate named jobs, then turns them into staged
 * job claims or published claim-transition events, all in the "JobOrchestrator" namespace. start
 * checks the job type, config, credentials, targets and any existing claims. It then stages one
 * claim per table partition for a LOAD job, or one claim per job partition for a stream job. stop,
 * restart and migrate check each claim's staged/stopped set membership, status and owner before
 * publishing a transition event tagged with this JVM's runtime name. migrate first clears the
 * cluster member configs and waits, so its capacity check sees freshly republished numbers. Every
 * public method rethrows RedisConnectException as is and wraps any other failure in a
 * ValidationException that names the job.
 */
package com.redis.connect.cluster.bo;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.redis.connect.cluster.dao.ClusterDao;
import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.JobDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.cluster.validation.ClusterValidation;
import com.redis.connect.cluster.validation.JobValidation;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.JobClaimDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.dto.JobManagerDTO;
import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.utils.ServiceUtils;

import java.lang.management.ManagementFactory;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

@Validated
@Service
public class JobTransitionBO {
  private static final Logger LOGGER = LoggerFactory.getLogger(
    "redis-connect-manager"
  );
  /**
   * Runtime name of this JVM, read once per class load; it appears in every log line and is passed
   * as the publisher of each transition event.
   */
  private static final String instanceId = ManagementFactory
    .getRuntimeMXBean()
    .getName();
  @Autowired
  JobClaimBO JobClaimBO;

  public void start(String jobName, String jobType)
    throws RedisConnectException {
    LOGGER.info(
      "Instance: {} will attempt to start JobName: {}",
      instanceId,
      jobName
    );

    try {
      // Upper-casing makes the type check and the LOAD comparison case-insensitive; a null jobType
      // throws here and the catch below wraps it as a ValidationException.
      jobType = jobType.toUpperCase();
      JobValidation.INSTANCE.validateJobType(jobType);
      JobValidation.INSTANCE.validateJobConfigExists(jobName);
      JobDTO job = JobDao.INSTANCE.getAll(
        "JobOrchestrator",
        jobName
      );
      JobValidation.INSTANCE.validateCredentials(jobName, job.getSource().getDatabase());
      JobValidation.INSTANCE.validateTargetConnections(job, jobType);

      Set<JobClaimDTO> jobClaims = JobClaimDao.INSTANCE.getAllJobClaimsByJobName(
        "JobOrchestrator",
        jobName
      );
      // A first start has no claims and skips these checks; a restart-from-stopped requires every
      // old claim to be unstaged, stopped and unowned, and the first failing claim aborts the
      // whole start.
      if (jobClaims != null && !jobClaims.isEmpty()) {
        for (JobClaimDTO jobClaim : jobClaims) {
          JobValidation.INSTANCE.validateJobIsNotMemberStagedSet(jobClaim.getJobId());
          JobValidation.INSTANCE.validateJobStatusIsStopped(jobClaim.getJobId());
          JobValidation.INSTANCE.validateJobOwnerUnassigned(jobClaim.getJobId());
        }
      }
      // Only LOAD goes to the initial-load path; every other type that passed validateJobType is
      // staged as a stream job.
      if (ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
        startInitialLoadJob(job);
      } else {
        startStreamJob(job, jobClaims);
      }
    } catch (Exception e) {
      // Domain exceptions keep their own message; anything else, such as a JSON or runtime error,
      // becomes a ValidationException naming the job.
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      } else {
        throw new ValidationException(e, "Could not start JobName: " + jobName);
      }
    }

    // Reached only when staging did not throw, so the counter counts successful starts only.
    JobManagerProvider.INSTANCE.getInstance().incrementOtelStartCounter(jobName);
    LOGGER.info(
      "Instance: {} successfully started JobName: {}",
      instanceId,
      jobName
    );
  }

  /**
   * Publishes a STOPPED transition for every claim of the job; the command is asynchronous and
   * this method does not wait for members to act.
   */
  public void stop(String jobName) throws RedisConnectException {
    LOGGER.info(
      "Instance: {} will attempt to publish command to stop JobName: {}",
      instanceId,
      jobName
    );
    try {
      Set<JobClaimDTO> jobClaims = JobClaimDao.INSTANCE.getAllJobClaimsByJobName(
        "JobOrchestrator",
        jobName
      );
      // Stopping needs at least one claim, because claims are the only thing the event targets.
      if (jobClaims == null || jobClaims.isEmpty()) {
        throw new ValidationException(
          "Cannot stop JobName: " +
          jobName +
          " without existing job claims"
        );
      }
      // Validation and publishing alternate per claim, so if a later claim fails validation,
      // events for earlier claims have already been published.
      for (JobClaimDTO jobClaim : jobClaims) {
        String jobId = jobClaim.getJobId();
        JobValidation.INSTANCE.validateJobClaimExists(jobId);
        JobValidation.INSTANCE.validateJobIsMemberStagedSet(jobId);
        JobValidation.INSTANCE.validateJobIsNotMemberStoppedSet(jobId);
        JobValidation.INSTANCE.validateJobStatusIsClaimed(jobId);
        JobValidation.INSTANCE.validateJobOwnerIsNotUnassigned(jobId);
        ServiceDao.INSTANCE.publishJobClaimTransitionEvent(
          "JobOrchestrator",
          instanceId,
          jobId,
          jobClaim.getJobType(),
          ConnectorConstants.JOB_CLAIM_TRANSITIONS.STOPPED.name(),
          true
        );
      }
    } catch (Exception e) {
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      } else {
        throw new ValidationException(e, "Could not stop JobName: " + jobName);
      }
    }
    LOGGER.info(
      "Instance: {} successfully published command to stop JobName:{}",
      instanceId,
      jobName
    );
  }

  /**
   * Publishes a RESTARTED transition for every claim, but only when the claim count still matches
   * the configured partitions.
   */
  public void restart(String jobName) throws RedisConnectException {
    LOGGER.info(
      "Instance: {} will attempt to publish command to restart JobName: {}",
      instanceId,
      jobName
    );
    try {
      Set<JobClaimDTO> jobClaims = JobClaimDao.INSTANCE.getAllJobClaimsByJobName(
        "JobOrchestrator",
        jobName
      );
      if (jobClaims == null || jobClaims.isEmpty()) {
        throw new ValidationException(
          "Cannot restart JobName: " +
          jobName +
          " without existing job claims"
        );
      }
      JobValidation.INSTANCE.validateJobConfigExists(jobName);
      JobDTO job = JobDao.INSTANCE.getAll(
        "JobOrchestrator",
        jobName
      );
      // Restart reuses the existing claim ids, so a config of 4 partitions with only 3 claims is
      // rejected here rather than repartitioned; start handles repartitioning.
      if (job.getPartitions() != jobClaims.size()) {
        throw new ValidationException(
          "Restart does not support dynamic repartitioning. Ensure existing job claims #partitions " +
          "== job config #partitions for JobName: " +
          jobName
        );
      }

      for (JobClaimDTO jobClaim : jobClaims) {
        String jobId = jobClaim.getJobId();
        JobValidation.INSTANCE.validateJobClaimExists(jobId);
        JobValidation.INSTANCE.validateJobIsMemberStagedSet(jobId);
        JobValidation.INSTANCE.validateJobIsNotMemberStoppedSet(jobId);
        String jobType = jobClaim.getJobType();
        // Initial-load claims cannot be restarted; only stream job types pass this check.
        JobValidation.INSTANCE.validateJobTypeIsStream(jobType);
        JobValidation.INSTANCE.validateJobStatusIsClaimed(jobId);
        JobValidation.INSTANCE.validateJobOwnerIsNotUnassigned(jobId);
        ServiceDao.INSTANCE.publishJobClaimTransitionEvent(
          "JobOrchestrator",
          instanceId,
          jobId,
          jobType,
          ConnectorConstants.JOB_CLAIM_TRANSITIONS.RESTARTED.name(),
          true
        );
      }
    } catch (Exception e) {
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      } else {
        throw new ValidationException(
          e,
          "Could not restart JobName: " + jobName
        );
      }
    }
    LOGGER.info(
      "Instance: {} successfully published command to restart JobName: {}",
      instanceId,
      jobName
    );
  }

  /**
   * Moves one claimed stream partition to another member by publishing a MIGRATED event, after
   * checking that some other member has room for it.
   */
  public void migrate(String jobId) throws RedisConnectException {
    LOGGER.info(
      "Instance: {} will attempt to publish command to migrate JobId: {}",
      instanceId,
      jobId
    );
    try {
      JobValidation.INSTANCE.validateJobClaimExists(jobId);
      JobClaimDTO jobClaim = JobClaimDao.INSTANCE.getAll(
        "JobOrchestrator",
        jobId
      );
      JobValidation.INSTANCE.validateJobIsMemberStagedSet(jobId);
      JobValidation.INSTANCE.validateJobIsNotMemberStoppedSet(jobId);
      JobValidation.INSTANCE.validateJobTypeIsStream(jobClaim.getJobType());
      JobValidation.INSTANCE.validateJobStatusIsClaimed(jobId);
      JobValidation.INSTANCE.validateJobOwnerIsNotUnassigned(jobId);
      // clear cluster member configs so members republish fresh capacity metrics
      ClusterDao.INSTANCE.deleteAllClusterMemberConfigs(
        "JobOrchestrator"
      );
      // wait for cluster members to publish latest remainingCapacity
      Thread.sleep(
        JobManagerProvider.INSTANCE.getInstance().getJobManagerDTO().getJobClaimAttemptInterval() *
        2L
      );
      // Runs after the wait of twice the job-claim attempt interval (5000 gives a 10000 ms sleep),
      // so the member configs read inside are the ones republished after the delete above.
      if (!isCapacityAllowableForMigration(jobClaim, jobId)) {
        throw new ValidationException(
          "Cluster does not have allowable capacity to migrate JobId: " +
          jobId
        );
      }
      ServiceDao.INSTANCE.publishJobClaimTransitionEvent(
        "JobOrchestrator",
        instanceId,
        jobId,
        jobClaim.getJobType(),
        ConnectorConstants.JOB_CLAIM_TRANSITIONS.MIGRATED.name(),
        true
      );
    } catch (Exception e) {
      if (e instanceof RedisConnectException) {
        throw (RedisConnectException) e;
      } else {
        throw new ValidationException(e, "Could not migrate JobId: " + jobId);
      }
    }
    LOGGER.info(
      "Instance: {} successfully published command to migrate JobId: {}",
      instanceId,
      jobId
    );
  }

  /**
   * Returns true as soon as one member has positive remaining capacity, is not the current owner,
   * is not blacklisted for this job id, and is under the job's per-member partition limit; an
   * empty member set gives false.
   */
  private boolean isCapacityAllowableForMigration(
    JobClaimDTO jobClaim,
    String jobId
  )
    throws JsonProcessingException {
    String jobName = ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(
      jobId,
      jobClaim.getJobType()
    );
    JobDTO job = JobDao.INSTANCE.getAll(
      "JobOrchestrator",
      jobName
    );
    // A value of 0 means no per-member limit, which matches the branch in validateJobForStart.
    int maxPartitionsPerClusterMember = job.getMaxPartitionsPerClusterMember();
    Set<JobManagerDTO> clusterMembers = ClusterDao.INSTANCE.getAllClusterMemberConfigs(
      "JobOrchestrator"
    );
    if (!clusterMembers.isEmpty()) {
      for (JobManagerDTO jobManagerDTO : clusterMembers) {
        if (jobManagerDTO.getJobClaimRemainingCapacity() > 0) {
          String clusterMemberId = ServiceUtils.INSTANCE.removeClusterMemberNamespace(
            jobManagerDTO.getClusterMemberId()
          );
          if (
            clusterMemberId.equals(jobClaim.getJobOwner()) ||
            ServiceDao.INSTANCE.isClusterMemberBlackListed(
              "JobOrchestrator",
              jobId,
              clusterMemberId
            )
          ) {
            continue;
          }
          if (maxPartitionsPerClusterMember > 0) {
            int claimedJobPartitionsPerClusterMember = 0;
            Set<String> jobClaimSet = ServiceDao.INSTANCE.getJobsClaimedByClusterMemberSet(
              "JobOrchestrator",
              clusterMemberId
            );
            // A member holding no claims cannot exceed the limit, so it qualifies immediately.
            if (jobClaimSet == null || jobClaimSet.isEmpty()) {
              return true;
            }
            // Counts only this job's partitions on the member: with a limit of 2 and the member
            // holding partitions 1 and 3 of this job, the count is 2, which is not below 2, so the
            // loop moves on to the next member.
            for (String claimedJobId : jobClaimSet) {
              if (
                jobName.equals(
                  ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(
                    claimedJobId,
                    jobClaim.getJobType()
                  )
                )
              ) {
                claimedJobPartitionsPerClusterMember++;
              }
            }
            if (
              claimedJobPartitionsPerClusterMember <
              maxPartitionsPerClusterMember
            ) {
              return true;
            }
          } else {
            return true;
          }
        }
      }

      // Every member was at zero capacity, was the owner, was blacklisted or was at its partition
      // limit.
      return false;
    }

    return false;
  }

  /**
   * Validates the stream config and capacity, clears stale claims if the partition count changed,
   * then stages the claims.
   */
  private void startStreamJob(JobDTO job, Set<JobClaimDTO> existingJobClaims)
    throws RedisConnectException {
    validateJobForStart(job);
    // With 3 configured partitions but 2 existing claims, the old claims are deleted so that ids
    // from the previous layout do not linger next to the new ones; matching counts keep the claims
    // and restage them.
    if (
      existingJobClaims != null &&
      !existingJobClaims.isEmpty() &&
      job.getPartitions() != existingJobClaims.size()
    ) {
      // Partition count changed; remove existing job claims before restaging
      JobClaimBO.delete(job.getJobName(), true);
    }
    startStreamJob(job);
  }

  /**
   * Builds partition ids 1 to partitions; a single partition uses the plain job namespace with
   * type STREAM, and more than one uses per-partition namespaces with type PARTITIONED_STREAM;
   * zero partitions stages nothing.
   */
  public static void startStreamJob(JobDTO job) {
    for (int i = 1; i < job.getPartitions() + 1; i++) {
      String jobId;
      String jobType;
      if (job.getPartitions() == 1) {
        jobId =
          ServiceUtils.INSTANCE.addJobNamespace(
            job.getJobName()
          );
        jobType = ConnectorConstants.JOB_TYPE.STREAM.name();
      } else {
        jobId =
          ServiceUtils.INSTANCE.addJobPartitionNamespace(
            job.getJobName(),
            i
          );
        jobType = ConnectorConstants.JOB_TYPE.PARTITIONED_STREAM.name();
      }

      // An id already in the stopped set is handed to stageStoppedJob instead of getting a new
      // claim; every other id gets a fresh STAGED claim with owner "UNASSIGNED".
      if (
        ServiceDao.INSTANCE.isJobStopped(
          "JobOrchestrator",
          jobId
        )
      ) {
        JobManagerProvider.INSTANCE.getInstance().stageStoppedJob(jobId, jobType);
      } else {
        JobClaimDTO claim = new JobClaimDTO(
          jobId,
          ConnectorConstants.JOB_STATUS.STAGED.name(),
          "UNASSIGNED",
          jobType
        );
        JobManagerProvider.INSTANCE.getInstance().stageNewJob(jobId, claim);
      }
    }
  }

  /**
   * Checks run in order, and the first failure throws: the row-index target-key setting, the
   * source connection, stream support for the database type, and then cluster capacity.
   */
  private void validateJobForStart(JobDTO job) throws RedisConnectException {
    String jobName = job.getJobName();
    int partitions = job.getPartitions();

    JobValidation.INSTANCE.validateRowIndexUsedAsTargetKeyIsNotEnabled(job.getSource());

    // The connection is checked once under the unpartitioned job id, whatever the partition count
    // is.
    JobValidation.INSTANCE.validateSourceConnection(
      job.getSource(),
      ServiceUtils.INSTANCE.addJobNamespace(jobName),
      ConnectorConstants.JOB_TYPE.STREAM.name()
    );
    JobValidation.INSTANCE.validateStreamJobTypeIsSupported(
      job.getSource().getDatabase().getDatabaseType()
    );
    // Without a per-member limit only total capacity is checked; with a limit the check also takes
    // into account how the partitions can spread over members.
    if (job.getMaxPartitionsPerClusterMember() == 0) {
      ClusterValidation.INSTANCE.validateClusterCapacity(jobName, partitions);
    } else {
      ClusterValidation.INSTANCE.validateClusterCapacityConstrainedByMaxPartitions(
        jobName,
        partitions,
        job.getMaxPartitionsPerClusterMember()
      );
    }
  }

  /**
   * Stages one LOAD claim per table partition; table connections are all validated before any
   * claim is staged, so one bad table stages nothing.
   */
  private void startInitialLoadJob(JobDTO job) throws RedisConnectException {
    JobValidation.INSTANCE.validateInitialLoadJobTypeIsSupported(
      job.getSource().getDatabase().getDatabaseType()
    );

    Map<String, JobSourceDTO.Table> tables = job.getSource().getTables();

    // Validate the source connection for each table
    for (String tableName : tables.keySet()) {
      JobValidation.INSTANCE.validateSourceConnection(
        job.getSource(),
        ServiceUtils.INSTANCE.addTaskNamespace(
          job.getJobName(),
          tableName
        ),
        ConnectorConstants.JOB_TYPE.LOAD.name()
      );
    }

    for (String tableName : tables.keySet()) {
      // Partitions come from each table's initial-load settings: tables A with 1 and B with 3 give
      // 4 claims, one named by the task namespace and three by task-partition namespaces.
      int partitions =
        tables.get(tableName).getInitialLoad().getPartitions();
      for (int i = 1; i < partitions + 1; i++) {
        String jobId;
        if (partitions == 1) {
          jobId =
            ServiceUtils.INSTANCE.addTaskNamespace(
              job.getJobName(),
              tableName
            );
        } else {
          jobId =
            ServiceUtils.INSTANCE.addTaskPartitionNamespace(
              job.getJobName(),
              tableName,
              i
            );
        }
        // Unlike stream staging, load claims are always created fresh with no stopped-set check.
        JobClaimDTO jobClaim = new JobClaimDTO(
          jobId,
          ConnectorConstants.JOB_STATUS.STAGED.name(),
          "UNASSIGNED",
          ConnectorConstants.JOB_TYPE.LOAD.name()
        );
        JobManagerProvider.INSTANCE.getInstance().stageNewJob(jobClaim.getJobId(), jobClaim);
      }
    }
  }
}
