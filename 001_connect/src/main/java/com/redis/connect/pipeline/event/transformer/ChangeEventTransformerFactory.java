package com.redis.connect.pipeline.event.transformer;

import com.redis.connect.dto.JobSourceDTO;
import com.redis.connect.exception.ValidationException;

/**
 * 
 * Factory which knows how to build an ChangeEventTransformer given the in-line properties supplied 
 */

public interface ChangeEventTransformerFactory 
{

  /**
   * Key the provider registers this factory under. A factory with a duplicate key replaces the one
   * loaded earlier.
   */
  public String getType();

  public ChangeEventTransformer getInstance(String jobId, String type, JobSourceDTO jobSourceDTO) throws ValidationException;
}
