/*
 * Describes a job's processing pipeline: a buffer size, optional pre- and post-processor names and
 * an ordered list of stage settings. Each element of the list is validated through the type-use
 * @Valid @NotNull. getStages lazily replaces a null list with an empty mutable one, and toString
 * relies on that to print either every stage or NONE.
 */
package com.redis.connect.dto;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;

import java.util.ArrayList;
import java.util.List;

public class JobPipelineDTO {
    /**
     * Starts at 4096, which meets the 1024 floor when the size is never set.
     */
    @Min(value = 1024, message = "must be power of 2 (https://en.wikipedia.org/wiki/Power_of_two) and minimum of 1024")
    private int pipelineBufferSize = 4096;

    @Pattern(
            regexp = "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$",
            message = "must not contain special characters " +
                    "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$"
    )
    private String preProcessorName;

    @Pattern(
            regexp = "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$",
            message = "must not contain special characters " +
                    "^[^\\s<>(){}\\[\\]'\"/\\\\;`!@#$%&*|]*$"
    )
    private String postProcessorName;

    private List<@Valid @NotNull JobPipelineStageDTO> stages;

    /**
     * Returns the field itself, so a caller adding to the list changes this DTO; a null field
     * becomes an empty ArrayList on first call.
     */
    public List<JobPipelineStageDTO> getStages() {
        if (stages == null) {
            stages = new ArrayList<>();
        }
        return stages;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("JobPipeline {");
            sb.append(" pipelineBufferSize=").append(pipelineBufferSize);
            sb.append(", preProcessorName=").append(preProcessorName);
            sb.append(", postProcessorName=").append(postProcessorName);

            if (!getStages().isEmpty()) {
                sb.append(", Stages { ");
                for (JobPipelineStageDTO stage : stages) {
                    sb.append(stage.toString()).append(", ");
                }
                // Drops the ", " left after the last stage; this runs only when at least one stage
                // was appended, so stages A and B print as "Stages { A, B }".
                sb.setLength(sb.length() - 2);
                sb.append(" }");
            }
            else {
                sb.append(", Stages=NONE");
            }
        sb.append(" }");
        return sb.toString();
    }

    public int getPipelineBufferSize() {
        return pipelineBufferSize;
    }

    public String getPreProcessorName() {
        return preProcessorName;
    }

    public String getPostProcessorName() {
        return postProcessorName;
    }

    public void setPipelineBufferSize(int pipelineBufferSize) {
        this.pipelineBufferSize = pipelineBufferSize;
    }

    public void setPreProcessorName(String preProcessorName) {
        this.preProcessorName = preProcessorName;
    }

    public void setPostProcessorName(String postProcessorName) {
        this.postProcessorName = postProcessorName;
    }

    /**
     * Stores the reference; null is allowed and turns into an empty list on the next getStages
     * call.
     */
    public void setStages(List<@Valid @NotNull JobPipelineStageDTO> stages) {
        this.stages = stages;
    }
}
