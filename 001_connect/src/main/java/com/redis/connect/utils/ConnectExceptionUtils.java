/*
 * Turns a job failure into the matching job shutdown, an optional HTML mail alert, and one-line
 * log or message text built from the failure's root cause. The stop path picks a bypass flag from
 * the exception type. It then removes LOAD jobs, or stops every other job type, through the shared
 * job manager, and mails only on the stop branch. The log and message helpers treat
 * RedisConnectException specially by reading its own root custom message and root exception. For
 * any other throwable they flatten the root-cause stack trace with Arrays.toString.
 */
package com.redis.connect.utils;

import com.redis.connect.cluster.service.JobManager;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.constants.ConnectorConstants;
import com.redis.connect.exception.InvalidChangeEventException;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.exception.RedisTransactionFailureException;
import com.redis.connect.exception.RedisWaitCommandTimeoutException;
import com.redis.connect.exception.StopJobException;
import com.redis.connect.exception.UnrecoverableTargetConnectionException;

import io.lettuce.core.RedisException;

import java.util.Arrays;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;

public enum ConnectExceptionUtils {
    INSTANCE;

    /**
     * Fetched once when the enum class initializes; every call below goes through this one
     * reference.
     */
    private static JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();

    public void handleStopJobDueToException(Throwable t, String jobId, String jobType, boolean isRootCausePartitionAlreadyStopped) throws StopJobException {
        boolean bypassJobPipelineFromQuiesce = false;
        // Because of instanceof, subclasses of these types also set the flag, which is passed as
        // the second argument to both removeJob and stopJob.
        if(t instanceof RedisException || t instanceof InvalidChangeEventException || t instanceof RedisTransactionFailureException || t instanceof RedisWaitCommandTimeoutException || t instanceof UnrecoverableTargetConnectionException || t instanceof NullPointerException) {
            bypassJobPipelineFromQuiesce = true;
        }

        // The type is compared against the enum name, so a null or unknown jobType takes the stop
        // branch.
        if(ConnectorConstants.JOB_TYPE.LOAD.name().equals(jobType)) {
            // LOAD jobs are removed outright and marked with the FAILED claim transition instead
            // of being stopped.
            jobManager.removeJob(jobId, bypassJobPipelineFromQuiesce, isRootCausePartitionAlreadyStopped, false, ConnectorConstants.JOB_CLAIM_TRANSITIONS.FAILED.name());
        } else {
            jobManager.stopJob(jobId, bypassJobPipelineFromQuiesce, isRootCausePartitionAlreadyStopped, false);
            // The alert is sent only from the stop branch, never for a removed LOAD job.
            if(jobManager.getJobManagerDTO().isMailAlertEnabled()) {
                String subject="JobId: "+jobId+" STOPPED on "+jobManager.getInstanceId();
                StringBuffer text = new StringBuffer();
                text.append("<html>");
                text.append("Hello,<br/><br/>").append("JobId: <b>").append(jobId).append("</b> ");
                text.append("STOPPED on <b>").append(jobManager.getInstanceId()).append("</b> ");
                text.append("due to an exception below. Please check the logs for more details.");
                // Shows only the root cause's message; the full trace stays in the logs.
                text.append("<br><h3 style=\"color: red\">").append(ExceptionUtils.getRootCauseMessage(t)).append("</h3></br>");
                text.append("</html>");
                EmailAlertUtils.INSTANCE.sendHtmlEmail(jobManager.getJobManagerDTO().getMailTo(), subject, text.toString(), "1");
            }
        }
    }

    public void logError(Logger logger, Throwable t, String customMessage) {
        // The custom message comes first, then the root custom message and the root-cause trace of
        // the root exception, each appended only when non-null; e.g. "Save failed" with root
        // custom message "bad key" and no root exception logs "Save failed -
        // RootCustomErrorMessage: bad key".
        if(t instanceof RedisConnectException) {
            StringBuffer sb = new StringBuffer(customMessage);
            RedisConnectException rce = (RedisConnectException) t;
            if (rce.getRootCustomMessage() != null)
                sb.append(" - RootCustomErrorMessage: ").append(rce.getRootCustomMessage());
            if (rce.getRootException() != null)
                sb.append(" - RootException: ").append(Arrays.toString(ExceptionUtils.getRootCauseStackTrace(rce.getRootException())));
            logger.error(sb.toString());
        }
        else {
            // Arrays.toString puts every frame of the root-cause trace on one line as "[frame1,
            // frame2, ...]", passed through the {} placeholder.
            logger.error(customMessage+" - RootException: {} ", Arrays.toString(ExceptionUtils.getRootCauseStackTrace(t)));
        }
    }

    /**
     * Same message shape as logError, logged at warn level instead.
     */
    public void logWarning(Logger logger, Throwable t, String customMessage) {
        if(t instanceof RedisConnectException) {
            StringBuffer sb = new StringBuffer(customMessage);
            RedisConnectException rce = (RedisConnectException) t;
            if (rce.getRootCustomMessage() != null)
                sb.append(" - RootCustomErrorMessage: ").append(rce.getRootCustomMessage());
            if(rce.getRootException() != null)
                sb.append(" - RootException: ").append(Arrays.toString(ExceptionUtils.getRootCauseStackTrace(rce.getRootException())));
            logger.warn(sb.toString());
        } else {
            logger.warn(customMessage+" - RootException: {} ", Arrays.toString(ExceptionUtils.getRootCauseStackTrace(t)));
        }
    }

    public String getTopLineFromRootCauseStackTrace(Throwable t) {
        // Returns only the first entry of the root-cause trace, prefixed with " - RootException:
        // ", or an empty string when there are no entries.
        String[] stackTrace = ExceptionUtils.getRootCauseStackTrace(t);
        if(stackTrace != null && stackTrace.length > 0)
            return " - RootException: "+stackTrace[0];
        return "";
    }

    /**
     * Builds the same parts as logError but without the custom message, and returns the text
     * instead of logging it.
     */
    public String getErrorMessage(Throwable t) {
        if(t instanceof RedisConnectException) {
            StringBuffer sb = new StringBuffer();
            RedisConnectException rce = (RedisConnectException) t;
            if (rce.getRootCustomMessage() != null)
                sb.append("RootCustomErrorMessage: ").append(rce.getRootCustomMessage());
            if (rce.getRootException() != null)
                sb.append(" - RootException: ").append(Arrays.toString(ExceptionUtils.getRootCauseStackTrace(rce.getRootException())));
            return sb.toString();
        }
        else {
            return "RootException: "+Arrays.toString(ExceptionUtils.getRootCauseStackTrace(t));
        }
    }
}
