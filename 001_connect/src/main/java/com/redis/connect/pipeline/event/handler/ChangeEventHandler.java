/*
 * Change-event handler for the Disruptor ring that adds a validation hook and one ObjectMapper, an
 * interface constant shared by all implementers.
 */
package com.redis.connect.pipeline.event.handler;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.lmax.disruptor.EventHandler;
import com.redis.connect.dto.ChangeEventDTO;

public interface ChangeEventHandler extends EventHandler<ChangeEventDTO> {

    ObjectMapper mapper = new ObjectMapper();
    void validateEventHandler() throws Exception;
}
