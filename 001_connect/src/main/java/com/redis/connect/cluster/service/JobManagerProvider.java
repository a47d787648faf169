/*
 * Enum singleton handing out the one JobManager created at enum initialization.
 */
package com.redis.connect.cluster.service;

public enum JobManagerProvider {

    INSTANCE;

    private final JobManager jobManager = new JobManager();

    public JobManager getInstance() {
        return jobManager;
    }
}
