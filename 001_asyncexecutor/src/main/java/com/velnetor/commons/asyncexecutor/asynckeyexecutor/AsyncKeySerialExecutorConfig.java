package com.velnetor.commons.asyncexecutor.asynckeyexecutor;

import lombok.Data;

@Data
public class AsyncKeySerialExecutorConfig {
    /**
     * 任务队列容量
     */
    private int actionBufferSize = 65536;

    /**
     * ack队列容量
     */
    private int ackBufferSize = 65536;

    /**
     * 为了能够更快的吞吐 我们允许线程在线程还没有让出的情况下持续处理N个任务
     * 你可以使用 loopSize 参数来限制单个线程单次持续处理的任务数
     */
    private int loopSize = 128;

    /**
     * 由于ackBuffer只有有限的容量, 当ack调用发现队列已满时, 视为调用失败
     * | 但是调用了ack之后便不能再重复调用了, 对于JMS来说, 在最坏的情况下意味着消息丢失
     * | 可以尝试重试多次
     */
    private int ackRetries = 16;

    /**
     * 每个key最多保留多少个内部数据的缓存
     */
    private int keyCacheLimit = 16;
}
