/*
 * A concrete job-stop exception, built either from a job id alone or from the id with a cause and
 * a message.
 */
package com.redis.connect.exception;

public class StopJobHandledException extends StopJobException {


    public StopJobHandledException(String jobId) {
        super(jobId);
    }

    public StopJobHandledException(String jobId, Exception e, String customMessage) {
        super(jobId, e, customMessage);
    }
}
