package com.redis.connect.pipeline.event.transformer;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventTranslatorVararg;
import com.redis.connect.exception.RedisConnectException;
import com.redis.connect.pipeline.event.transformer.processor.ChangeEventProcessor;

import lombok.SneakyThrows;

/**
 * Interface for the disruptor ChangeEventTransformer.
 * 
 * <T> - Type of the change event that will be created and added in the RingBuffer
 * <I> - Type of the source's change event that will be used as an input to create the change event 
 * of type <T>
 */

public interface ChangeEventTransformer<T,I> extends EventFactory<T>, EventTranslatorVararg<T> {
  
  public ChangeEventProcessor<T,I> getPreProcessor();

  public ChangeEventProcessor<T,I> getPostProcessor();

  public void setPreProcessor(ChangeEventProcessor<T,I> preProcessor);

  public void setPostProcessor(ChangeEventProcessor<T,I> postProcessor);

  @Override
  @SneakyThrows
  public default void translateTo(T changeEvent, long sequence, Object... args)
  {
    // args[0] is the source's change event, which the processors receive
    if(getPreProcessor() != null)
      getPreProcessor().accept(changeEvent, (I)args[0]);
    transform(changeEvent, sequence, args);
    if(getPostProcessor() != null)
      getPostProcessor().accept(changeEvent, (I)args[0]);
  }

  public void transform(T changeEvent, long sequence, Object... args) throws RedisConnectException;
}
