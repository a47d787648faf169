/*
 * Checks that a transformer built from the sample job's source hands the source StreamMessage to
 * both its pre and post processor, and sets the change event's key. The factory is chosen by the
 * connector type derived from the source database type. A single recording processor is installed
 * as both pre and post processor.
 */
package com.redis.connect.pipeline.event.transformer;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.connect.dto.ChangeEventDTO;
import com.redis.connect.dto.JobDTO;
import com.redis.connect.pipeline.event.strategy.sequence.impl.TimeSequenceStrategy;
import com.redis.connect.pipeline.event.transformer.processor.ChangeEventProcessor;
import com.redis.connect.utils.ServiceUtils;

import io.lettuce.core.StreamMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ChangeEventTransformerTest {

    @Test
    @SuppressWarnings("unchecked")
    void processorsTypedToTheSourceEventReceiveIt() throws Exception {
        // The sample job JSON is read with a plain ObjectMapper, using a path relative to the
        // module's working directory.
        JobDTO job = new ObjectMapper().readValue(new File("../config/samples/redis-job.json"), JobDTO.class);
        String databaseType = job.getSource().getDatabase().getDatabaseType();
        ChangeEventTransformer<ChangeEventDTO, StreamMessage<String, String>> transformer = ChangeEventTransformerFactoryProvider.INSTANCE
                .getChangeEventTransformerFactory(ServiceUtils.INSTANCE.getConnectorType(databaseType)).getInstance("{connect}:job:redis-job", "STREAM", job.getSource());
        List<String> received = new ArrayList<>();
        // init and destroy do nothing; accept records the id of each message it receives.
        ChangeEventProcessor<ChangeEventDTO, StreamMessage<String, String>> processor = new ChangeEventProcessor<>() {
            @Override
            public void init() {
            }

            @Override
            public void destroy() {
            }

            @Override
            public void accept(ChangeEventDTO changeEvent, StreamMessage<String, String> message) {
                received.add(message.getId());
            }
        };
        transformer.setPreProcessor(processor);
        transformer.setPostProcessor(processor);

        // as JobPipeline.publish hands them on: the source event, then the producer's values
        StreamMessage<String, String> message = new StreamMessage<>("orders", "1-0", Map.of("key", "order:1", "op", "C", "fields", "{}"));
        ChangeEventDTO changeEvent = transformer.newInstance();
        // The producer values are a sequence strategy for the job id built with "NO" and the
        // stream name "orders", with sequence 0.
        transformer.translateTo(changeEvent, 0, message, new Object[] {new TimeSequenceStrategy.TimeSequenceStrategyBuilder("{connect}:job:redis-job", "NO").build(), "orders"});
        // Two entries of "1-0" show that both processors received the source message itself.
        assertEquals(List.of("1-0", "1-0"), received);
        // The key is taken from the message's "key" field.
        assertEquals("order:1", changeEvent.getKey());
    }
}
