/*
 * An abstract base that adds the id of the affected job. The one-argument constructor sets only
 * that id and leaves the root exception and message null.
 */
package com.redis.connect.exception;

public abstract class StopJobException extends RedisConnectException {

    private String jobId;

    public StopJobException(String jobId) {
        this.jobId = jobId;
    }

    public StopJobException(String jobId, Exception e, String customMessage) {
        super(e, customMessage);
        this.jobId = jobId;
    }

    public String getJobId() {
        return jobId;
    }
}
