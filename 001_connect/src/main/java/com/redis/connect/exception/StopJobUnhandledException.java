/*
 * A concrete job-stop exception that is always built from a job id, a cause and a message.
 */
package com.redis.connect.exception;

public class StopJobUnhandledException extends StopJobException {


    public StopJobUnhandledException(String jobId, Exception e, String customMessage) {
        super(jobId, e, customMessage);
    }
}
