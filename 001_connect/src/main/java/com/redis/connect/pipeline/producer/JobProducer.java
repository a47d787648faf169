package com.redis.connect.pipeline.producer;

/**
 * Producers are Runnable so they can be submitted to JobProducerThreadPoolExecutor, which stops
 * the producer's job once its run ends.
 */
public interface JobProducer extends Runnable {

    void init() throws Exception;

    void startSourceConnection() throws Exception;
    void stopSourceConnection(boolean bypassJobPipelineFromQuiesce) throws Exception;

    /**
     * Starts polling the source database via either the replication log driver or the batch query driver.
     *
     * @return numberOfPublishedEvents
     * @throws Exception
     */
    long publishEvents() throws Exception;

    /**
     * In BaseJobProducer this is a stop with false followed by a start.
     */
    void restartSourceConnection() throws Exception;

    /**
     * Cleans the ChangeEvent table and its associated objects.
     *
     * @throws Exception
     */
    void cleanSourceDatabase() throws Exception;

    /**
     * Validates whether the database user has the correct user privileges on the source database.
     * Throws an Exception upon an unverifiable validation check.
     *
     * @throws Exception
     */
    void validateSourceConfiguration() throws Exception;

    /**
     * Validates whether the source connection has a healthy thread count.
     * If not, performs reactive recovery attempts.
     *
     * @throws Exception
     */
    void validateSourceConnection() throws Exception;

    /**
     * Restarts the Job Pipeline in the event of a common failure in the Change Stream/Log.
     *
     * @return restarted
     * @throws Exception
     */
    boolean restartJobPipeline() throws Exception;
}
