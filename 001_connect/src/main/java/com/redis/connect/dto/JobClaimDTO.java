package com.redis.connect.dto;

import com.redis.connect.utils.ServiceUtils;

import jakarta.validation.constraints.NotEmpty;

/**
 * One job's claim, recording its owner, status and type. Every field must be non-empty to pass
 * validation. The no-arg constructor leaves them all null until they are set.
 */
public class JobClaimDTO {

    @NotEmpty
    private String jobId;

    @NotEmpty
    private String jobName;

    @NotEmpty
    private String jobStatus;

    @NotEmpty
    private String jobOwner;

    @NotEmpty
    private String jobType;

    public JobClaimDTO() {}

    public JobClaimDTO(String jobId, String jobStatus, String jobOwner, String jobType) {

        this.jobId     = jobId;
        this.jobStatus = jobStatus;
        this.jobOwner  = jobOwner;
        this.jobType   = jobType;

        // jobName is derived once here from jobId and jobType. setJobId and setJobType do not
        // recompute it, so changing either afterwards needs a matching setJobName.
        this.jobName   = ServiceUtils.INSTANCE.getJobNameFromAnyNamespace(jobId, jobType);

    }

    @Override
    public String toString() {

        return "JobClaim { jobId=" + this.jobId + ", jobName=" + this.jobName + ", jobStatus=" + this.jobStatus + ", jobOwner=" + this.jobOwner + ", jobType=" + this.jobType + " }";

    }

    /**
     * @return the jobid
     */
    public String getJobId () {

        return this.jobId;

    }

    /**
     * @return the jobName
     */
    public String getJobName () {

        return this.jobName;

    }

    /**
     * @return the jobStatus
     */
    public String getJobStatus () {

        return this.jobStatus;

    }

    /**
     * @return the jobOwner
     */
    public String getJobOwner () {

        return this.jobOwner;

    }

    /**
     * @return the jobType
     */
    public String getJobType() {

        return this.jobType;

    }

    /** Setter Methods */

    /**
     * @param jobId the job id to set
     */
    public void setJobId(String jobId) {

        this.jobId = jobId;

    }   

 /**
     * @param jobName the job name to set
     */
    public void setJobName(String jobName) {

        this.jobName = jobName;

    }   

    /**
     * @param jobStatus the jobStatus to set
     */
    public void setJobStatus(String jobStatus) {

        this.jobStatus = jobStatus;

    }

    /**
     * @param jobOwner the jobOwner to set
     */
    public void setJobOwner(String jobOwner) {

        this.jobOwner = jobOwner;

    }

/**
     * @param jobType the jobType to set
     */
    public void setJobType(String jobType) {

        this.jobType = jobType;

    }

}
