package com.redis.connect.pipeline.event.transformer.processor.impl;

import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.dto.JobDTO;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * The printChangeEventToFile pre/post-processor: appends every change event of the job, one line
 * each, to the file <jobName>_changeEvents.txt in the working directory.
 */
public class PrintChangeEventToFileProcessor extends BaseProcessor {

    private PrintWriter writer;

    public PrintChangeEventToFileProcessor(String jobId, String jobType, JobDTO job) {
        super(jobId, jobType, job);
    }

    @Override
    public void init() throws IOException {
        writer = new PrintWriter(new FileWriter(job.getJobName() + "_changeEvents.txt", true), true);
    }

    @Override
    public void accept(ChangeEventDTO changeEvent, Object args) {
        writer.println(changeEvent);
    }

    @Override
    public void destroy() {
        writer.close();
    }
}
