/*
 * Snapshot of executor counters, filled in by DrainLoopAsyncExecutor.stat.
 */
package com.velnetor.commons.asyncexecutor;

import lombok.Data;

@Data
public class Stat {
    private int wip;
    private int maxWip;
    private int bufferedSize;
    private int bufferSize;
}
