package com.redis.connect.cluster.service;

import com.redis.connect.cluster.dao.JobClaimDao;
import com.redis.connect.cluster.dao.ServiceDao;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.dto.JobClaimDTO;
import com.redis.connect.utils.ConnectExceptionUtils;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobReaper implements Runnable {

  private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

  public static final String WHOAMI = "JobReaper";
  private final String instanceId = ManagementFactory.getRuntimeMXBean().getName();

  private final JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();

  /**
   * Maps a jobId to the owner that has already been sent a RELINQUISHED event. This is phase one
   * of the two step reap. It lives only in this object's memory and is a plain HashMap, so it must
   * only be touched from run(). It is lost if this instance is discarded, which leads to the event
   * being published again.
   */
  private Map<String, String> twoPhaseCommitMap = new HashMap<>();

  public JobReaper(){
  }

  @Override
  public void run() {
    try {
      // Only the cluster leader reaps, so at most one member decides on and publishes
      // reassignments.
      if (jobManager.isClusterLeader()) {
        reapJobs();
      }
    } catch (Exception e) {
      // Every exception is logged and swallowed so that nothing escapes run(). If it escaped under
      // a scheduled executor, later runs would be cancelled.
      ConnectExceptionUtils.INSTANCE.logError(LOGGER, e, "Instance: " + instanceId + " failed during its "
          + WHOAMI + " service process ");
    }
  }

  /**
   * Goes through the staged jobs and reaps the claims of non-load jobs that have no heartbeat.
   * Reaping is a two step process: while the owner is still a cluster member, a RELINQUISHED
   * transition event is published to it first so it can stop its replication process; once it
   * is no longer the owner, the claim is set to UNASSIGNED and published to the assignment
   * stream so another cluster member can claim it.
   */
  public void reapJobs(){
    final Set<String> stagedJobs = ServiceDao.INSTANCE.getStagedJobs(WHOAMI);
    if (stagedJobs == null || stagedJobs.isEmpty()) {
      if (LOGGER.isTraceEnabled()) {
        LOGGER.trace("Instance: {} {} service did not find staged jobs within {}", instanceId,
            WHOAMI, "{connect}:cluster:jobs:staged");
      }
      return;
    }
    for (final String jobId : stagedJobs) {
      JobClaimDTO jobClaim = JobClaimDao.INSTANCE.getAll(WHOAMI, jobId);
      if (jobClaim == null) {
        LOGGER.error("Instance: {} {} service could not find claim status for JobId: {}",
                instanceId, WHOAMI, jobId);
        continue;
      } else {
        Object heartbeat = ServiceDao.INSTANCE.getJobClaimHeartbeat(WHOAMI, jobId);
        // Any heartbeat value counts as alive. The value is the current owner, as the trace
        // message shows.
        if (heartbeat != null) {
          //A job is actively running therefore do nothing
          if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} found an active heartbeat for JobOwner: {} of JobId: {}",
                    instanceId, heartbeat, jobId);
          }
          continue;
        } else {
          if (ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobClaim.getJobType())) {
            //Initial load jobs are not reaped
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("Instance: {} {} service identified JobId: {} as an initial load task so will ignore it",
                      instanceId, WHOAMI, jobId);
            }
            continue;
          } else if (ConnectorConstants.JOB_STATUS.REAPED.name().equals(jobClaim.getJobStatus())) {
            LOGGER.warn("Instance: {} {} service has already relinquished the job ownership designation for JobId: {}. " +
                            "If this warning does not resolve after a few iterations, manual analysis is recommended", instanceId,
                    WHOAMI, jobId);
            continue;
          }
          String existingJobOwner = jobClaim.getJobOwner();
          if (existingJobOwner == null) {
            LOGGER.error(
                    "Instance: {} job owner designation was NULL for JobId: {} during its {} service. Manual inspection is recommended",
                    instanceId, jobId, WHOAMI);
            continue;
          } else if ("UNASSIGNED".equals(existingJobOwner)) {
            if (LOGGER.isTraceEnabled()) {
              LOGGER.trace("Instance: {} {} service will not reap JobId: {} since its job ownership designation is {}. " +
                              "If this warning does not resolve after a few iterations, manual analysis is recommended",
                      instanceId, WHOAMI, jobId, "UNASSIGNED");
            }
            continue;
          } else {
            //The owner is still registered, so it is first asked to relinquish the claim
            if (ServiceDao.INSTANCE.isClusterMemberJobOwner(WHOAMI, existingJobOwner, jobId)) {
              // The event is suppressed only if it went to this same owner. A different owner
              // recorded for the job gets a fresh RELINQUISHED event.
              if (twoPhaseCommitMap.containsKey(jobId) && twoPhaseCommitMap.get(jobId).equals(existingJobOwner)) {
                LOGGER.warn("Instance: {} {} service has already published a RELINQUISHED job claim transition event for JobId: {}. " +
                        "If this warning does not resolve after a few iterations, manual analysis is recommended", instanceId, WHOAMI, jobId);
                continue;
              } else {
                ServiceDao.INSTANCE.publishJobClaimTransitionEvent(WHOAMI, existingJobOwner, jobId, jobClaim.getJobType(), ConnectorConstants.JOB_CLAIM_TRANSITIONS.RELINQUISHED.name(), true);
                twoPhaseCommitMap.put(jobId, existingJobOwner);
                if (LOGGER.isTraceEnabled()) {
                  LOGGER.trace("Instance: {} could not find an active heartbeat for Instance: {} which claimed job ownership for JobId: {} " +
                          "therefore a transition event will be sent to confirm the replication pipeline is stopped", instanceId, existingJobOwner, jobId);
                }
                // This returns rather than continues. At most one RELINQUISHED event is published
                // per run, and the remaining staged jobs wait for the next run.
                return;
              }
            } else {
              //For two phase commit, confirm the message was sent then relinquish claim
              //If it does not relinquish claim, then this process continues until RELINQUISH confirmed.
              ServiceDao.INSTANCE.beginTransaction(WHOAMI);
              JobClaimDao.INSTANCE.save(WHOAMI, jobId, ConnectorConstants.JOB_STATUS.REAPED.name(), "UNASSIGNED");
              ServiceDao.INSTANCE.publishJobClaimToAssignmentStream(WHOAMI, jobId, jobClaim.getJobType());
              ServiceDao.INSTANCE.endTransaction(WHOAMI);
              // The entry is cleared so that, if a later owner of this job also dies, it is sent
              // its own RELINQUISHED event.
              twoPhaseCommitMap.remove(jobId);
              LOGGER.info(
                      "Instance: {} could not find an active heartbeat for Instance: {} which claimed job ownership for JobId: {} therefore its claim has been " +
                              "relinquished and job status is changed to {}. A job claim request has been published to Stream: {}",
                      instanceId, existingJobOwner, jobId, "UNASSIGNED", "{connect}:cluster:stream:jobClaimAssignments");
            }
          }
        }
      }
    }
  }

}
