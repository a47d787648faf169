/*
 * Enum singleton that turns a transformer name from job configuration into a ChangeEventProcessor.
 * getInstance builds a PrintChangeEventToFileProcessor for the one supported name and throws
 * ValidationException for anything else, while contains lets a caller check a name against the
 * supported set first.
 */
package com.redis.connect.pipeline.event.transformer.processor;

import com.redis.connect.dto.JobDTO;
import com.redis.connect.exception.ValidationException;
import com.redis.connect.pipeline.event.transformer.processor.impl.PrintChangeEventToFileProcessor;

import java.util.HashSet;
import java.util.Set;

public enum ChangeEventProcessorFactory {

    INSTANCE;
    private static final String TRANSFORMER_PRINT_CHANGE_EVENT_TO_FILE = "printChangeEventToFile";

    private static final Set<String> supportedTransformers = new HashSet<>();
    static {
        supportedTransformers.add(TRANSFORMER_PRINT_CHANGE_EVENT_TO_FILE);
    }

    public ChangeEventProcessor getInstance(String jobId, String jobType, JobDTO job, String transformerName) throws ValidationException {

        // equals is called on the constant, so a null transformerName falls through to the
        // exception instead of raising NullPointerException.
        if (TRANSFORMER_PRINT_CHANGE_EVENT_TO_FILE.equals(transformerName)) {
            return new PrintChangeEventToFileProcessor(jobId, jobType, job);
        } else {
            throw new ValidationException("Failed to load pre-processor for JobId: " + jobId + " due to an invalid Transformer: " + transformerName);
        }
    }

    public boolean contains(String transformerName) {
        return supportedTransformers.contains(transformerName);
    }
}
