/*
 * Thread pool for job producers that, once a task finishes without a thrown Throwable, works out
 * which JobProducer the task ran and asks the JobManager to stop that job. A failure captured
 * inside a Future is unwrapped so it can be traced, but it does not prevent the stop.
 */
package com.redis.connect.pipeline.producer.executor;

import com.redis.connect.cluster.service.JobManager;
import com.redis.connect.cluster.service.JobManagerProvider;
import com.redis.connect.exception.StopJobUnhandledException;
import com.redis.connect.pipeline.producer.JobProducer;
import com.redis.connect.pipeline.producer.impl.BaseJobProducer;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JobProducerThreadPoolExecutor extends ThreadPoolExecutor {

    private static final Logger LOGGER = LoggerFactory.getLogger("redis-connect-manager");

    public JobProducerThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }

    @Override
    protected void afterExecute(Runnable runnableExecutorThread, Throwable throwableException) {

        super.afterExecute(runnableExecutorThread, throwableException);
        JobManager jobManager = JobManagerProvider.INSTANCE.getInstance();

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} entered JobProducerThreadPoolExecutor.afterExecute", jobManager.getInstanceId());
        }

        // Tasks given to submit always report null here, because the FutureTask keeps their
        // exception; their failure is pulled out of the Future below.
        if (throwableException == null) {

            JobProducer jobProducer = null;

            if (runnableExecutorThread instanceof Future) {
                try {
                    Future<JobProducer> producerExecutor = (Future<JobProducer>) runnableExecutorThread;
                    // The task has already completed, so get does not block; it yields the
                    // JobProducer only if the task returned one.
                    jobProducer = producerExecutor.get();

                } catch (CancellationException ce) {
                  // exception to ignore
                } catch (ExecutionException ee) {
                    // The job is still looked up and stopped after a failure; the cause is kept
                    // only for the trace at the end.
                    throwableException = ee.getCause();
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag instead of swallowing it.
                    Thread.currentThread().interrupt();
                }

                if (jobProducer == null) {
                    // When get produced nothing because of a null result, cancellation or failure,
                    // the producer is looked up through the JobManager by this Future.
                    jobProducer = jobManager.getJobProducer((Future<JobProducer>) runnableExecutorThread);
                }
            } else if (runnableExecutorThread instanceof JobProducer) {
                // Tasks passed to execute arrive unwrapped, so the Runnable is itself the
                // producer.
                jobProducer = (JobProducer) runnableExecutorThread;
            }

            // Only BaseJobProducer exposes a job id, so other producer types are not stopped here.
            if (jobProducer != null && jobProducer instanceof BaseJobProducer) {
                String jobId = ((BaseJobProducer) jobProducer).getJobId();
                if (LOGGER.isTraceEnabled()) {
                    LOGGER.trace("Instance: {} JobProducerThreadPoolExecutor.afterExecute will attempt to stop JobId: {}", jobManager.getInstanceId(), jobId);
                }
                try {
                    // A StopJobUnhandledException is swallowed so that a failed stop does not
                    // propagate out of afterExecute.
                    jobManager.stopJob(jobId, false, false, false);
                } catch (StopJobUnhandledException e) {
                    // exception to ignore
                }
            }
        }

        // Traces the root cause whether it came in as the argument or was unwrapped from the
        // Future.
        if (throwableException != null && LOGGER.isTraceEnabled()) {
            LOGGER.trace("Instance: {} ChangeEventThreadPoolExecutor.afterExecute EXCEPTION MESSAGE: {} STACKTRACE: {}", jobManager.getInstanceId(), ExceptionUtils.getRootCauseMessage(throwableException), ExceptionUtils.getRootCauseStackTrace(throwableException));
        }
    }
}
